// Stand-in for the Facebook SDK 3 (outside code, not served): AppEventsLogger, the app events
// (install and purchase tracking) client. There is no server: it logs what it is asked.
package com.facebook;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

	private static final String TAG = "Facebook";

	private final String packageName;

	private AppEventsLogger(Context context) {
		packageName = context.getPackageName();
	}

	public static void activateApp(Context context, String applicationId) {
		Log.i(TAG, "activateApp " + applicationId + " for " + context.getPackageName());
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger(context);
	}

	public void logEvent(String eventName) {
		Log.i(TAG, "logEvent " + eventName + " for " + packageName);
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
		Log.i(TAG, "logPurchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode() + " for " + packageName);
	}
}
