// Stand-in for the Chartboost SDK (outside code, not served): an interstitial ad network with
// nothing to serve. Caching asks the delegate and reports a failed load; nothing is ever cached.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class Chartboost {
	private static final String TAG = "Chartboost";
	private static final String DEFAULT_LOCATION = "Default";
	private static Chartboost sShared;

	private String mAppId;
	private ChartboostDelegate mDelegate;
	private int mSessions;

	/** What the delegate is handed when a click may wait for an age gate; nothing here asks. */
	public interface CBAgeGateConfirmation {
	}

	public static synchronized Chartboost sharedChartboost() {
		if (sShared == null) {
			sShared = new Chartboost();
		}
		return sShared;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
		mAppId = appId;
		mDelegate = delegate;
		Log.d(TAG, "onCreate appId " + appId + " (signature " + (appSignature == null ? 0 : appSignature.length())
				+ " chars) for " + activity);
	}

	public void startSession() {
		mSessions++;
		Log.d(TAG, "startSession " + mSessions + " for appId " + mAppId);
	}

	public void cacheInterstitial() {
		cacheInterstitial(DEFAULT_LOCATION);
	}

	public void cacheInterstitial(String location) {
		Log.d(TAG, "cacheInterstitial " + location);
		if (mDelegate == null) {
			Log.e(TAG, "cacheInterstitial before onCreate");
			return;
		}
		if (!mDelegate.shouldRequestInterstitial(location)) {
			Log.d(TAG, "request refused by delegate for " + location);
			return;
		}
		// The network has no ad to serve.
		Log.d(TAG, "no interstitial for " + location);
		mDelegate.didFailToLoadInterstitial(location);
	}

	public void showInterstitial() {
		showInterstitial(DEFAULT_LOCATION);
	}

	public void showInterstitial(String location) {
		Log.d(TAG, "showInterstitial " + location);
		if (mDelegate == null) {
			Log.e(TAG, "showInterstitial before onCreate");
			return;
		}
		// Nothing is ever cached, so there is nothing to show.
		Log.d(TAG, "no cached interstitial for " + location);
		mDelegate.didFailToLoadInterstitial(location);
	}

	public boolean hasCachedInterstitial() {
		return hasCachedInterstitial(DEFAULT_LOCATION);
	}

	public boolean hasCachedInterstitial(String location) {
		Log.d(TAG, "hasCachedInterstitial " + location + ": false");
		return false;
	}
}
