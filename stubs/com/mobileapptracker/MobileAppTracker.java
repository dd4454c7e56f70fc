// Stand-in for the MobileAppTracker (HasOffers) SDK (outside code, not served): keeps the ids it is
// given and logs each measurement with them; nothing is sent anywhere.
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

/**
 * Unlike the SDK, which sends each measurement to its server, a measure call here only writes a
 * log line of the ids set so far; a second init makes a new tracker and drops those ids.
 */
public class MobileAppTracker {
	private static final String TAG = "MobileAppTracker";
	private static MobileAppTracker sInstance;

	private final String mAdvertiserId;
	private final String mConversionKey;
	private String mUserId;
	private boolean mExistingUser;
	private String mGoogleAdId;
	private boolean mLimitAdTracking;
	private String mAndroidId;

	private MobileAppTracker(String advertiserId, String conversionKey) {
		mAdvertiserId = advertiserId;
		mConversionKey = conversionKey;
	}

	public static synchronized void init(Context context, String advertiserId, String conversionKey) {
		sInstance = new MobileAppTracker(advertiserId, conversionKey);
		Log.d(TAG, "init advertiser " + advertiserId + " key " + conversionKey + " app " + context.getPackageName());
	}

	/** The tracker made by init, or null before init. */
	public static synchronized MobileAppTracker getInstance() {
		return sInstance;
	}

	public synchronized void setUserId(String userId) {
		mUserId = userId;
		Log.d(TAG, "setUserId " + userId);
	}

	public synchronized void setExistingUser(boolean existing) {
		mExistingUser = existing;
		Log.d(TAG, "setExistingUser " + existing);
	}

	public synchronized void setGoogleAdvertisingId(String adId, boolean isLATEnabled) {
		mGoogleAdId = adId;
		mLimitAdTracking = isLATEnabled;
		Log.d(TAG, "setGoogleAdvertisingId " + adId + " limited " + isLATEnabled);
	}

	public synchronized void setAndroidId(String androidId) {
		mAndroidId = androidId;
		Log.d(TAG, "setAndroidId " + androidId);
	}

	public synchronized void measureSession() {
		Log.d(TAG, "measureSession " + describe());
	}

	public synchronized void measureAction(String event) {
		Log.d(TAG, "measureAction " + event + " " + describe());
	}

	public synchronized void measureAction(String event, double revenue, String currency) {
		Log.d(TAG, "measureAction " + event + " revenue " + revenue + " " + currency + " " + describe());
	}

	private String describe() {
		return "advertiser " + mAdvertiserId + " key " + mConversionKey + " user " + mUserId + " existing " + mExistingUser
				+ " adId " + mGoogleAdId + " limited " + mLimitAdTracking + " androidId " + mAndroidId;
	}
}
