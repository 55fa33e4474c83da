// Stand-in for Chartboost's ad SDK (an ad service; not served by any registry in the form the
// game calls), used so the game's code can run. It talks to no server.
package com.chartboost.sdk;

/** The callbacks Chartboost makes to the game about interstitials and the more-apps page. */
public interface ChartboostDelegate
{
	boolean shouldRequestInterstitial(String location);

	boolean shouldDisplayInterstitial(String location);

	void didCacheInterstitial(String location);

	void didFailToLoadInterstitial(String location);

	void didDismissInterstitial(String location);

	void didCloseInterstitial(String location);

	void didClickInterstitial(String location);

	void didShowInterstitial(String location);

	boolean shouldDisplayLoadingViewForMoreApps();

	boolean shouldRequestMoreApps();

	boolean shouldDisplayMoreApps();

	void didFailToLoadMoreApps();

	void didCacheMoreApps();

	void didDismissMoreApps();

	void didCloseMoreApps();

	void didClickMoreApps();

	boolean shouldRequestInterstitialsInFirstSession();

	void didShowMoreApps();
}
