// Stand-in for the Chartboost SDK (outside code, not served): the callbacks an app hands to
// Chartboost.onCreate.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public interface ChartboostDelegate {
	boolean shouldRequestInterstitialsInFirstSession();

	boolean shouldRequestInterstitial(String location);

	boolean shouldDisplayInterstitial(String location);

	void didCacheInterstitial(String location);

	void didFailToLoadInterstitial(String location, CBError.CBImpressionError error);

	void didFailToLoadInterstitial(String location);

	void didDismissInterstitial(String location);

	void didCloseInterstitial(String location);

	void didClickInterstitial(String location);

	void didShowInterstitial(String location);

	boolean shouldDisplayLoadingViewForMoreApps();

	boolean shouldRequestMoreApps();

	boolean shouldDisplayMoreApps();

	void didFailToLoadMoreApps(CBError.CBImpressionError error);

	void didCacheMoreApps();

	void didShowMoreApps();

	void didClickMoreApps();

	void didDismissMoreApps();

	void didCloseMoreApps();

	void didFailToRecordClick(String location, CBError.CBClickError error);

	boolean shouldPauseClickForConfirmation(Chartboost.CBAgeGateConfirmation confirmation);
}
