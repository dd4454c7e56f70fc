// Stand-in for Google Play services (outside code, not served): ads.identifier.AdvertisingIdClient.
// The advertising id is one random id per install (kept in the app's preferences), tracking not
// limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Unlike Play services, whose call fails on the main thread and throws IOException when its
 * service cannot be reached, this stub works on any thread and never throws any declared
 * exception.
 */
public class AdvertisingIdClient {

	private static final String TAG = "GooglePlayServices";
	private static final String PREFS = "com.google.android.gms.ads.identifier";

	public static final class Info {
		private final String id;
		private final boolean limitAdTracking;

		public Info(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}

	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		synchronized (AdvertisingIdClient.class) {
			SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String id = prefs.getString("id", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				prefs.edit().putString("id", id).commit();
			}
			Log.d(TAG, "advertising id " + id + ", tracking not limited");
			return new Info(id, false);
		}
	}
}
