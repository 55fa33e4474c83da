package com.elvevan.klutchengine.store.gplay;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.elvevan.klutchengine.KEActivity;
import com.elvevan.klutchengine.KEGame;
import com.elvevan.klutchengine.store.gplay.BillingService.RequestPurchase;
import com.elvevan.klutchengine.store.gplay.BillingService.RestoreTransactions;
import com.elvevan.klutchengine.store.gplay.Consts.PurchaseState;
import com.elvevan.klutchengine.store.gplay.Consts.ResponseCode;

import java.util.HashMap;

public class KEStoreMgr {

	private static final String TAG = "KlutchEngine";
	
	private static final String kRestoreKey = "Restore";
	
	private KEPurchaseObserver mPurchaseObserver;
	KEActivity mActivity;
    private Handler mHandler;

	private BillingService mBillingService;
	// the game's product keys by the lower-cased ids sent to the service
	private final HashMap<String, String> mProductKeys = new HashMap<String, String>();
	
	// global reference
	private static KEStoreMgr gStoreMgr = null;
	
	// constructor
	public KEStoreMgr(KEActivity activity) {
		mActivity = activity;
		gStoreMgr = this;
        mHandler = new Handler();
        mPurchaseObserver = new KEPurchaseObserver(activity, mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(activity);
        ResponseHandler.register(mPurchaseObserver);
        
        boolean supported = mBillingService.checkBillingSupported();
        Log.i(TAG, "billingSupported: " + supported);
        if (!supported) {
        	mActivity.showCannotConnectDialog();
        }
	}
	
	public void onStart() {
        ResponseHandler.register(mPurchaseObserver);
	}
	
	public void onStop() {
        ResponseHandler.unregister(mPurchaseObserver);
	}
	
	public void onDestroy() {
        Log.i(TAG, "unbinding billing service");
		mBillingService.unbind();
	}
	
	private void handlePurchaseFailure(String productKey, boolean cancelled) {
		
		mActivity.runOnGLThread(new PurchaseFailureResult(productKey, cancelled));
	}
	
	private String productKey(String id) {
		return mProductKeys.containsKey(id) ? mProductKeys.get(id) : id;
	}
	
	private void handlePurchaseSuccess(String productKey) {		
		mActivity.runOnGLThread(new PurchaseSuccessResult(productKey));
	}
	
	/**
	 * Invoke this method to initiate an in-app purchase.
	 * This is a synchronous method which will return before the purchase completes.
	 * The status of the purchase will be passed asychronously to the game by calling
	 * KEGame.handlePurchaseSuccess or KEGame.handlePurchaseFailure.
	 * @param productKey
	 * The unique identifier for the in-app item being purchased
	 */
	public static void purchase(String productKey)
	{
        Log.i(TAG, "KEStoreMgr - purchase:" + productKey.toLowerCase());
        gStoreMgr.mProductKeys.put(productKey.toLowerCase(), productKey);

        if (!gStoreMgr.mBillingService.requestPurchase(productKey.toLowerCase(), "inapp", null)) {
            gStoreMgr.mActivity.showBillingNotSupportedDialog();
            // report the failure to the game
            gStoreMgr.handlePurchaseFailure(productKey, true);
        }
	}
	
	/**
	 * Invoke this method to restore earlier in-app purchases
	 * This is a synchronous method which will return before the restore completes.
	 * The status of the restore will be passed asychronously to the game by calling
	 * KEGame.handlePurchaseSuccess or KEGame.handlePurchaseFailure with the restore key.
	 */
	public static void restorePurchases()
	{
        Log.i(TAG, "KEStoreMgr - restorePurchases");

        if (!gStoreMgr.mBillingService.restoreTransactions()) {
            gStoreMgr.mActivity.showBillingNotSupportedDialog();
            // report the failure to the game
            gStoreMgr.handlePurchaseFailure(kRestoreKey, true);
        }
	}
	
 	/**
 	 * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
 	 * messages to this application so that we can pass the results to the game.
 	 */
	private class KEPurchaseObserver extends PurchaseObserver {
		public KEPurchaseObserver(Activity activity, Handler handler) {
			super(activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
			Log.i(TAG, "supported: " + supported);
			if (type == null || type.equals("inapp")) {
				if (supported) {
					// fine
				} else {
					// nothing to do
				}
			}
		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
			
			if (purchaseState == PurchaseState.PURCHASED) {
				handlePurchaseSuccess(productKey(itemId));
			}
		}

		@Override
		public void onRequestPurchaseResponse(RequestPurchase request,
				ResponseCode responseCode) {
			Log.d(TAG, request.mProductId + ": " + responseCode);
			if (responseCode == ResponseCode.RESULT_OK) {
				Log.i(TAG, "purchase was successfully sent to server");
			} else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
				Log.i(TAG, "user canceled purchase");
				handlePurchaseFailure(productKey(request.mProductId), true);
			} else {
				Log.i(TAG, "purchase failed");
				handlePurchaseFailure(productKey(request.mProductId), true);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(RestoreTransactions request,
				ResponseCode responseCode) {
			if (responseCode == ResponseCode.RESULT_OK) {
				Log.d(TAG, "completed RestoreTransactions request");
				handlePurchaseSuccess(kRestoreKey);
			} else {
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
				handlePurchaseFailure(kRestoreKey, true);
			}
		}
	}
	
	private class PurchaseSuccessResult implements Runnable {
		private String mProductKey;

		public PurchaseSuccessResult(String productKey) {
			mProductKey = new String(productKey);
		}

		@Override
		public void run() {
			KEGame.handlePurchaseSuccess(mProductKey);
		}
	}
	
	private class PurchaseFailureResult implements Runnable {
		private String mProductKey;
		private boolean mCancelled;

		public PurchaseFailureResult(String productKey, boolean cancelled) {
			mProductKey = new String(productKey);
			mCancelled = cancelled;
		}

		@Override
		public void run() {
			KEGame.handlePurchaseFailure(mProductKey, mCancelled);
		}
	}
}
