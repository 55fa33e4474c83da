/*
 * Base class the game extends to receive billing outcomes. ResponseHandler hands most outcomes to
 * the abstract methods through post, so they run on the given handler's thread.
 * startBuyPageActivity is called directly and launches the store's checkout PendingIntent from the
 * activity.
 */
package com.elvevan.klutchengine.store.gplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import com.elvevan.klutchengine.store.gplay.BillingService.RequestPurchase;
import com.elvevan.klutchengine.store.gplay.BillingService.RestoreTransactions;
import com.elvevan.klutchengine.store.gplay.Consts.PurchaseState;
import com.elvevan.klutchengine.store.gplay.Consts.ResponseCode;

/**
 * Receives the billing service's outcomes. Each callback runs on the thread of the handler given
 * here; the activity launches the service's checkout page.
 */
public abstract class PurchaseObserver {
	private static final String TAG = "KlutchEngine";

	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	/**
	 * ResponseHandler.purchaseResponse passes 1 as quantity.
	 */
	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			// Zero flag mask, flag values and extra flags; a failed start is only logged, so no
			// callback hears of it.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "error starting checkout: " + e);
		}
	}

	void post(Runnable callback) {
		// Queues the callback on the handler's thread.
		mHandler.post(callback);
	}
}
