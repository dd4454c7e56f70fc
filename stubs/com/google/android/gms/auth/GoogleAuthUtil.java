// Stand-in for Google Play services (outside code, not served): auth.GoogleAuthUtil, OAuth tokens
// for the device's Google accounts. A plain sign-in stand-in with Play services present: getToken
// issues an opaque token per account, the same one until it is invalidated, and fails with
// GoogleAuthException for an empty account.
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {

	private static final String TAG = "GooglePlayServices";

	// account name -> its current token
	private static final Map<String, String> tokens = new HashMap<String, String>();

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		Log.d(TAG, "getToken for account " + accountName + " scope " + scope);
		if (accountName == null || accountName.isEmpty()) {
			throw new GoogleAuthException("No account given");
		}
		synchronized (tokens) {
			String token = tokens.get(accountName);
			if (token == null) {
				token = UUID.randomUUID().toString();
				tokens.put(accountName, token);
			}
			return token;
		}
	}

	public static void invalidateToken(Context context, String token) {
		synchronized (tokens) {
			boolean known = tokens.values().remove(token);
			Log.d(TAG, "invalidateToken: " + (known ? "token dropped" : "token not known"));
		}
	}
}
