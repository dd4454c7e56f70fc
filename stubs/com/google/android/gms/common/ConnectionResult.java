// Stand-in for Google Play services' ConnectionResult (outside code, not served): how a client's
// connect ended, with the user action (an activity started for a result) that may resolve a failure.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int m_errorCode;
	private final Intent m_resolution;

	public ConnectionResult(int errorCode, Intent resolution) {
		m_errorCode = errorCode;
		m_resolution = resolution;
	}

	public int getErrorCode() {
		return m_errorCode;
	}

	public boolean hasResolution() {
		return m_errorCode != SUCCESS && m_resolution != null;
	}

	/** Starts the activity in which the user can resolve the failure; its result goes to the activity. */
	public void startResolutionForResult(Activity activity, int requestCode) {
		Log.d("GooglePlayServices", "startResolutionForResult " + m_resolution + " request " + requestCode);
		activity.startActivityForResult(m_resolution, requestCode);
	}

	@Override
	public String toString() {
		return "ConnectionResult{errorCode=" + m_errorCode + ", resolution=" + m_resolution + "}";
	}
}
