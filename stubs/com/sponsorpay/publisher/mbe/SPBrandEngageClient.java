// Stand-in for the SponsorPay SDK (outside code, not served): the brand-engage client's setting
// for a rewards notification after an engagement.
package com.sponsorpay.publisher.mbe;

import com.sponsorpay.utils.SponsorPayLogger;

public enum SPBrandEngageClient {
	INSTANCE;

	private boolean mShowRewardsNotification = true;

	public synchronized void setShowRewardsNotification(boolean show) {
		mShowRewardsNotification = show;
		SponsorPayLogger.d("SponsorPay", "showRewardsNotification " + mShowRewardsNotification);
	}
}
