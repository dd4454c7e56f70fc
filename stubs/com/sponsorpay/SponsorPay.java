// Stand-in for the SponsorPay SDK (outside code, not served): start issues a credentials token for
// an app and user, which the brand-engage request stand-in accepts.
package com.sponsorpay;

import android.app.Activity;

import com.sponsorpay.utils.SponsorPayLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SponsorPay {
	private static final String TAG = "SponsorPay";
	/** "appId/userId" to the token issued for it. */
	private static final Map<String, String> sTokens = new HashMap<String, String>();

	/** Returns the credentials token for this app and user, the same one on each start. */
	public static synchronized String start(String appId, String userId, String securityToken, Activity activity) {
		String key = appId + "/" + userId;
		String token = sTokens.get(key);
		if (token == null) {
			token = UUID.randomUUID().toString();
			sTokens.put(key, token);
		}
		SponsorPayLogger.d(TAG, "start app " + appId + " user " + userId + " token " + token);
		return token;
	}

	/** Whether start issued this token. */
	public static synchronized boolean isIssued(String token) {
		return token != null && sTokens.containsValue(token);
	}
}
