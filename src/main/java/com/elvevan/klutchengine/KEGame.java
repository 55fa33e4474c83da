/*
 * JNI bridge to the native game library. Java code reports setup, input, rendering, lifecycle,
 * purchase, Facebook, GameCircle and ad events to native code through these static native methods.
 * The static initializer loads the native libraries the first time the class is used. Because it
 * reads KEActivity's instance, the activity's onCreate must have run before this class is touched.
 */
package com.elvevan.klutchengine;

import android.util.Log;

public class KEGame
{
	private static String TAG = "KlutchEngine";

	static
	{
		try
		{
			// On Amazon builds the GameCircle JNI library is loaded before the game library named
			// by the activity.
			if (KEActivity.getInstance().isAmazon())
			{
				System.loadLibrary("AmazonGamesJni");
			}
			System.loadLibrary(KEActivity.getInstance().getGameLibName());
		}
		catch ( UnsatisfiedLinkError e )
		{
			// A failed load is only logged; a later call to a native method whose library did not
			// load throws UnsatisfiedLinkError.
			Log.e( TAG, "WARNING: Failed to load a shared library" );
		}
	};
	
	public static native void init(int width, int height, boolean lite, String chartboostAppID, String flurryAppID, String tapjoyAppID, String tapjoySecretKey, String gameLibName);
	public static native boolean initUpdate();
	public static native void unlockLiteVersion();
	public static native void updateProductPrice(String itemId, String price);
	public static native void start();
	public static native void updateUser(String userId);
	public static native void draw();
	public static native void update();
	public static native void handleContextCreated();
	public static native void handleContextDestroyed();
	public static native void handleTouch(int x, int y, int state, int finger);
	public static native void handleBackButton();
	public static native void handleWillTerminate();
	public static native void handleBecomeActive();
	public static native void handleBecomeInactive();
	public static native void handlePurchaseSuccess(String productId);
	public static native void handlePurchaseFailure(String productId, boolean cancelled);
	public static native void handleFacebookActionComplete();
	public static native void handleEntitlementResult(boolean success);
	public static native void handleGameCircleAuthentication(boolean success);
	public static native void resetAdTime();
	public static native void onNoMoreApps();
}
