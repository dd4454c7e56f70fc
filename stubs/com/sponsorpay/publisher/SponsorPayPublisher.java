// Stand-in for the SponsorPay SDK (outside code, not served): brand-engage (video) offer requests.
// The network has no offers to show; a token that start did not issue is an error.
package com.sponsorpay.publisher;

import android.app.Activity;

import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;
import com.sponsorpay.utils.SponsorPayLogger;

import java.util.Map;

public class SponsorPayPublisher {
	private static final String TAG = "SponsorPay";

	public static void getIntentForMBEActivity(String credentialsToken, Activity activity,
			SPBrandEngageRequestListener listener, String currencyName, Map<String, String> customParams,
			String placementId) {
		SponsorPayLogger.d(TAG, "MBE request token " + credentialsToken + " currency " + currencyName + " params "
				+ customParams);
		if (!SponsorPay.isIssued(credentialsToken)) {
			listener.onSPBrandEngageError("Unknown credentials token " + credentialsToken + ": call SponsorPay.start first");
			return;
		}
		listener.onSPBrandEngageOffersNotAvailable();
	}
}
