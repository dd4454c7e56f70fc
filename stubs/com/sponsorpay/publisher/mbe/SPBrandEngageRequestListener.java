// Stand-in for the SponsorPay SDK (outside code, not served): the answer to a brand-engage request.
package com.sponsorpay.publisher.mbe;

import android.content.Intent;

public interface SPBrandEngageRequestListener {
	void onSPBrandEngageOffersAvailable(Intent spBrandEngageActivity);

	void onSPBrandEngageOffersNotAvailable();

	void onSPBrandEngageError(String errorMessage);
}
