/*
 * Sets the engine activity's fields for the game library name and the analytics, ad and store
 * identifiers, picking one of two sets by a store flag, then hands off to the engine's own
 * onCreate.
 */
package com.elvevan.littlechomp;

import android.os.Bundle;

import com.elvevan.klutchengine.KEActivity;
import com.elvevan.klutchengine.store.gplay.Security;

public class KELittleChompActivity extends KEActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	mLite = false;
    	mIsAmazon = false;
    	mFacebookAppID = "YOUR_FACEBOOK_APP_ID";
    	
    	// With the flag fixed to false just above, only the else branch runs.
    	if (mIsAmazon) {
    		// Little Chomp (amzn)
        	mGameLibName = "MunchGameAmzn";
			mFlurryAppID = "YOUR_AMAZON_FLURRY_APP_ID";
			mChartboostAppID = "YOUR_AMAZON_CHARTBOOST_APP_ID";
			mChartboostAppSignature = "YOUR_AMAZON_CHARTBOOST_APP_SIGNATURE";
			mTapjoyAppID = "";
			mTapjoySecretKey = "";
    	} else {
	    	// Little Chomp
	    	mGameLibName = "MunchGame";
			mFlurryAppID = "YOUR_FLURRY_APP_ID";
			mChartboostAppID = "YOUR_CHARTBOOST_APP_ID";
			mChartboostAppSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";
			mTapjoyAppID = "YOUR_TAPJOY_APP_ID";
			mTapjoySecretKey = "YOUR_TAPJOY_SECRET_KEY";
			// replace with your public key from the Android Market
			Security.base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    	}
        // Called after every field is assigned, so the base onCreate runs with them already set.
        super.onCreate(savedInstanceState);
    }
}
