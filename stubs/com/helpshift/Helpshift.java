// Stand-in for the Helpshift support-desk SDK (outside code, not served): keeps what it is given
// and logs; "showing" the FAQs is a log line naming the app and user.
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the Helpshift SDK, which opens its FAQ screen and acts on a push, this stub changes no
 * screen: showFAQs called before install only logs an error and returns, and handlePush only logs
 * the push's extras.
 */
public final class Helpshift {
	private static final String TAG = "Helpshift";
	private static String sApiKey;
	private static String sDomain;
	private static String sAppId;
	private static Map<String, Object> sConfig = new HashMap<String, Object>();
	private static String sDeviceToken;
	private static String sUserId;
	private static String sName;
	private static String sEmail;

	private Helpshift() {
	}

	public static synchronized void install(Application application, String apiKey, String domain, String appId,
			Map<String, Object> config) {
		sApiKey = apiKey;
		sDomain = domain;
		sAppId = appId;
		sConfig = config == null ? new HashMap<String, Object>() : new HashMap<String, Object>(config);
		Log.d(TAG, "install " + appId + " at " + domain + " for " + application.getPackageName() + " config " + sConfig);
	}

	public static synchronized void registerDeviceToken(Context context, String deviceToken) {
		sDeviceToken = deviceToken;
		Log.d(TAG, "registerDeviceToken '" + deviceToken + "'");
	}

	public static synchronized void showFAQs(Activity activity) {
		if (sApiKey == null) {
			Log.e(TAG, "showFAQs before install");
			return;
		}
		Log.d(TAG, "showFAQs " + sAppId + " at " + sDomain + " user " + sUserId + " name " + sName + " email " + sEmail
				+ " device token '" + sDeviceToken + "'");
	}

	public static synchronized void setUserIdentifier(String userIdentifier) {
		sUserId = userIdentifier;
		Log.d(TAG, "setUserIdentifier " + userIdentifier);
	}

	public static synchronized void setNameAndEmail(String name, String email) {
		sName = name;
		sEmail = email;
		Log.d(TAG, "setNameAndEmail " + name + " " + email);
	}

	public static synchronized void handlePush(Context context, Intent intent) {
		Log.d(TAG, "handlePush " + intent.getExtras() + (sApiKey == null ? " before install" : " for " + sAppId));
	}
}
