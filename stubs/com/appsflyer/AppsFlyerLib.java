// Stand-in for the AppsFlyer tracking SDK (outside code, not served): keeps the user id, key and
// currency it is given and logs each tracking call with them; nothing is sent anywhere.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
	private static final String TAG = "AppsFlyer";
	private static String sCurrencyCode;
	private static String sAppUserId;
	private static String sKey;

	public static synchronized void setCurrencyCode(String currencyCode) {
		sCurrencyCode = currencyCode;
		Log.d(TAG, "setCurrencyCode " + currencyCode);
	}

	public static synchronized void setAppUserId(String id) {
		sAppUserId = id;
		Log.d(TAG, "setAppUserId " + id);
	}

	public static synchronized void setAppsFlyerKey(String key) {
		sKey = key;
		Log.d(TAG, "setAppsFlyerKey " + key);
	}

	public static synchronized void sendTracking(Context context) {
		Log.d(TAG, "sendTracking user " + sAppUserId + " key " + sKey + " app " + context.getPackageName());
	}

	public static synchronized void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
		Log.d(TAG, "sendTrackingWithEvent " + eventName + " value '" + eventValue + "' currency " + sCurrencyCode
				+ " user " + sAppUserId + " key " + sKey + " app " + context.getPackageName());
	}
}
