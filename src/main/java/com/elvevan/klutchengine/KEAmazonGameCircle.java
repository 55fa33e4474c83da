/*
 * Starts the Amazon GameCircle client with achievements and leaderboards and tells the native game
 * whether the service became available. When the service is ready, the callback first initializes
 * the client's JNI side and then passes true to KEGame.handleGameCircleAuthentication; when it is
 * not ready, it passes false. The client is held in a static field, so building a second instance
 * replaces it.
 */
package com.elvevan.klutchengine;

import android.util.Log;

import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;

import java.util.EnumSet;

public class KEAmazonGameCircle
{
	private static AmazonGames mAGSClient;
	private static String TAG = "KlutchEngine";
	
	public KEAmazonGameCircle(KEActivity activity)
	{        
		EnumSet<AmazonGamesFeature> myGameFeatures = EnumSet.of(
										AmazonGamesFeature.Achievements,
										AmazonGamesFeature.Leaderboards);
		
		mAGSClient = AmazonGamesClient.initialize(activity.getApplication(), new KlutchGameCircleCallback(), myGameFeatures);
	}
	
	private class KlutchGameCircleCallback implements AmazonGamesCallback
	{
        public void onServiceReady()
        {
        	// JNI setup comes before the native game is notified that the service is on.
        	mAGSClient.initializeJni();
    		KEGame.handleGameCircleAuthentication(true);
    		Log.i(TAG, "GameCircle: ON");
        }
 
        public void onServiceNotReady(AmazonGamesStatus reason)
        {  
            // The reason is only logged. Every case, listed or not, ends with the same false
            // notice to the native game.
            switch (reason)
            {
            case CANNOT_BIND:
            	Log.w(TAG, "GC - CANNOT_BIND");
            	break;
            case CANNOT_AUTHORIZE:
            	Log.w(TAG, "GC - CANNOT_AUTHORIZE");
            	break;
            case NOT_AUTHORIZED:
            	Log.w(TAG, "GC - NOT_AUTHORIZED");
            	break;
            case NOT_AUTHENTICATED:
            	Log.w(TAG, "GC - NOT_AUTHENTICATED");
            	break;
    		default:
    			break;
            }
            Log.i(TAG, "GameCircle: OFF");
            KEGame.handleGameCircleAuthentication(false);
        }
    }
}
