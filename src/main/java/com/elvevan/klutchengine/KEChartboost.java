/*
 * Wraps the Chartboost SDK's shared object for interstitial ads and the more-apps page. The
 * constructor stores that object in a static field, registers the delegate and starts a session.
 * After that, the static cache and show methods can be called from any thread, because each posts
 * its SDK call to the UI thread through KEActivity's instance. The delegate allows every request
 * and display. Whenever an interstitial or the more-apps view is dismissed, it caches a
 * replacement so the next show has content ready.
 */
package com.elvevan.klutchengine;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

public class KEChartboost
{
	/**
	 * Static so the static helpers can reach it; null until a KEChartboost has been constructed.
	 */
	public static Chartboost mCB;
	private static String TAG = "KlutchEngine";

	/**
	 * Every should-method returns true, so the SDK may request and show ads at any time, including
	 * during the first session.
	 */
	private ChartboostDelegate chartBoostDelegate = new ChartboostDelegate()
	{
		@Override
		public boolean shouldRequestInterstitial(String location)
		{
			return true;
		}


		@Override
		public boolean shouldDisplayInterstitial(String location)
		{
			return true;
		}


		@Override
		public void didCacheInterstitial(String location)
		{
			Log.w(TAG, "cached interstitial " + location);
		}


		@Override
		public void didFailToLoadInterstitial(String location)
		{
			Log.w(TAG, "failed to load interstitial " + location);
			
		}


		@Override
		public void didDismissInterstitial(String location)
		{
			//as soon as a user dismisses any interstitial, cache another one
			cacheInterstitial(location);
			Log.w(TAG, "dismissed interstitial - caching " + location);
		}

		@Override
		public void didCloseInterstitial(String location)
		{
		}


		@Override
		public void didClickInterstitial(String location)
		{
		}


		@Override
		public void didShowInterstitial(String location)
		{

		}


		@Override
		public boolean shouldDisplayLoadingViewForMoreApps()
		{
			return true;
		}

		@Override
		public boolean shouldRequestMoreApps()
		{
			return true;
		}


		@Override
		public boolean shouldDisplayMoreApps()
		{
			return true;
		}


		@Override
		public void didFailToLoadMoreApps()
		{
			Log.i(TAG, "Failed to show more apps");
		}


		@Override
		public void didCacheMoreApps()
		{
			Log.i(TAG, "Cached more apps");
		}


		@Override
		public void didDismissMoreApps()
		{
			//Cache another more apps view as soon as this one is dismissed
			cacheMoreApps();
			Log.w(TAG, "dismissed more apps - caching ");
		}


		@Override
		public void didCloseMoreApps()
		{
			Log.w(TAG, "closed more apps");
		}


		@Override
		public void didClickMoreApps()
		{
			Log.w(TAG, "clicked more apps");
		}


		@Override
		public boolean shouldRequestInterstitialsInFirstSession()
		{
			return true;
		}


		@Override
		public void didShowMoreApps()
		{
			
		}
	};
	
	public KEChartboost(KEActivity activity, String appID, String appSig)
	{
		mCB = Chartboost.sharedChartboost();
		// The delegate is registered before the session starts.
		mCB.onCreate(activity, appID, appSig, chartBoostDelegate);
		mCB.startSession();
	}
	
	public void onStart(KEActivity activity)
	{
        mCB.onStart(activity);
	}
	
	public void onStop(KEActivity activity)
	{
        mCB.onStop(activity);
	}
	
	/**
	 * Returns whether the SDK consumed the back key; KEActivity passes the key to the game only
	 * when this is false.
	 */
	public boolean onBackPressed()
	{
        return mCB.onBackPressed();
	}
	
	/**
	 * Callable off the UI thread, since the SDK call is posted there. KEActivity must exist and
	 * this class must have been constructed first.
	 */
	public static void cacheInterstitial(final String location)
	{		
		KEActivity.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mCB.cacheInterstitial(location);
			}    	
		});

	}

	public static void showInterstitial(final String location)
	{
		KEActivity.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mCB.showInterstitial(location);
			}    	
		});
	}
	
	public static void cacheMoreApps()
	{
		KEActivity.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mCB.cacheMoreApps();
			}    	
		});
	}
	
	public static void showMoreApps()
	{
		Log.i(TAG, "Trying to show more apps");
				
		KEActivity.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mCB.showMoreApps();
			}
		});
	}
}
