// Stand-in for the SponsorPay SDK (outside code, not served): the SDK's log switch; the other
// SponsorPay stand-ins log through it.
package com.sponsorpay.utils;

import android.util.Log;

public class SponsorPayLogger {
	private static boolean sEnabled;

	public static synchronized boolean enableLogging(boolean enabled) {
		sEnabled = enabled;
		Log.d("SponsorPay", "logging " + (enabled ? "on" : "off"));
		return enabled;
	}

	public static synchronized void d(String tag, String message) {
		if (sEnabled) {
			Log.d(tag, message);
		}
	}
}
