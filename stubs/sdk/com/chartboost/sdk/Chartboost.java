// Stand-in for Chartboost's ad SDK (an ad service; not served by any registry in the form the
// game calls), used so the game's code can run. It talks to no server.
package com.chartboost.sdk;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * One shared instance. Its ads are its own: caching and showing only change the state below
 * and tell the delegate.
 */
public class Chartboost
{
	private static final Chartboost INSTANCE = new Chartboost();

	private Activity activity;
	private String appId;
	private String appSignature;
	private ChartboostDelegate delegate;

	private final Set<String> cachedInterstitials = new HashSet<String>();
	private String showingInterstitial;
	private boolean cachedMoreApps;
	private boolean showingMoreApps;

	private Chartboost()
	{
	}

	public static Chartboost sharedChartboost()
	{
		return INSTANCE;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate)
	{
		this.activity = activity;
		this.appId = appId;
		this.appSignature = appSignature;
		this.delegate = delegate;
		cachedInterstitials.clear();
		showingInterstitial = null;
		cachedMoreApps = false;
		showingMoreApps = false;
	}

	public void startSession()
	{
	}

	public void onStart(Activity activity)
	{
		this.activity = activity;
	}

	public void onStop(Activity activity)
	{
	}

	public void cacheInterstitial(String location)
	{
		if (delegate != null && !delegate.shouldRequestInterstitial(location)) return;
		cachedInterstitials.add(location);
		if (delegate != null) delegate.didCacheInterstitial(location);
	}

	/** Shown even when not cached, as the SDK would load it first. */
	public void showInterstitial(String location)
	{
		if (delegate != null && !delegate.shouldDisplayInterstitial(location)) return;
		cachedInterstitials.remove(location);
		showingInterstitial = location;
		if (delegate != null) delegate.didShowInterstitial(location);
	}

	public void cacheMoreApps()
	{
		if (delegate != null && !delegate.shouldRequestMoreApps()) return;
		cachedMoreApps = true;
		if (delegate != null) delegate.didCacheMoreApps();
	}

	public void showMoreApps()
	{
		if (delegate != null && !delegate.shouldDisplayMoreApps()) return;
		cachedMoreApps = false;
		showingMoreApps = true;
		if (delegate != null) delegate.didShowMoreApps();
	}

	/** Closes whatever shows and answers true; answers false when nothing shows. */
	public boolean onBackPressed()
	{
		if (showingInterstitial != null)
		{
			String location = showingInterstitial;
			showingInterstitial = null;
			if (delegate != null)
			{
				delegate.didCloseInterstitial(location);
				delegate.didDismissInterstitial(location);
			}
			return true;
		}
		if (showingMoreApps)
		{
			showingMoreApps = false;
			if (delegate != null)
			{
				delegate.didCloseMoreApps();
				delegate.didDismissMoreApps();
			}
			return true;
		}
		return false;
	}

	// Read-back hooks.

	public boolean hasCachedInterstitial(String location)
	{
		return cachedInterstitials.contains(location);
	}

	public String getShowingInterstitial()
	{
		return showingInterstitial;
	}

	public boolean hasCachedMoreApps()
	{
		return cachedMoreApps;
	}

	public boolean isShowingMoreApps()
	{
		return showingMoreApps;
	}
}
