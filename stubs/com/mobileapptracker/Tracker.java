// Stand-in for the MobileAppTracker (HasOffers) SDK (outside code, not served): the SDK's
// install-referrer receiver, which only logs the referrer it is handed.
package com.mobileapptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Tracker extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("MobileAppTracker", "install referrer " + intent.getStringExtra("referrer"));
	}
}
