// Stand-in for Google Play services (outside code, not served): auth.UserRecoverableAuthException,
// a token request the user can settle on the screen its Intent starts.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private static final long serialVersionUID = 1L;

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent != null ? new Intent(intent) : null;
	}
}
