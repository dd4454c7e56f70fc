// Stand-in for Google Play services (outside code, not served): common.GooglePlayServicesUtil.
// Play services are present, so the check answers ConnectionResult.SUCCESS.
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

public final class GooglePlayServicesUtil {

	private static final String TAG = "GooglePlayServices";

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		Log.d(TAG, "isGooglePlayServicesAvailable for " + context.getPackageName() + ": present");
		return ConnectionResult.SUCCESS;
	}
}
