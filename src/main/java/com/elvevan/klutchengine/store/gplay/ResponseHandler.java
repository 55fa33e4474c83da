/*
 * Bridges BillingService to one static PurchaseObserver. Each method reads the current observer
 * once under the class lock and, if there is one, posts a Runnable that calls the matching
 * callback on the observer's handler thread. buyPageIntentResponse is the exception: it calls the
 * observer on the caller's thread.
 */
package com.elvevan.klutchengine.store.gplay;

import android.app.PendingIntent;
import android.content.Intent;

import com.elvevan.klutchengine.store.gplay.BillingService.RequestPurchase;
import com.elvevan.klutchengine.store.gplay.BillingService.RestoreTransactions;
import com.elvevan.klutchengine.store.gplay.Consts.PurchaseState;
import com.elvevan.klutchengine.store.gplay.Consts.ResponseCode;

/**
 * Hands the billing service's outcomes to the registered PurchaseObserver, on its handler's
 * thread. Outcomes that arrive while none is registered are dropped.
 */
public class ResponseHandler {
	/**
	 * At most one observer; register replaces any earlier one.
	 */
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Clears only when the given observer is the registered one, so a stale unregister can't
		// drop a newer registration.
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	private static synchronized PurchaseObserver observer() {
		return sPurchaseObserver;
	}

	public static void checkBillingSupportedResponse(final boolean supported, final String type) {
		// Held in a final local so the posted Runnable calls the observer read now, even if
		// another registers before it runs.
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported, type);
				}
			});
		}
	}

	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		PurchaseObserver observer = observer();
		if (observer != null) {
			// Runs on the caller's thread, inside the RequestPurchase send path, without posting.
			observer.startBuyPageActivity(pendingIntent, intent);
		}
	}

	public static void responseCodeReceived(final RequestPurchase request, final ResponseCode responseCode) {
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	public static void responseCodeReceived(final RestoreTransactions request, final ResponseCode responseCode) {
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}

	/** Orders of version 2 of the protocol carry no quantity: each is one item. */
	public static void purchaseResponse(final PurchaseState purchaseState, final String productId,
			final long purchaseTime, final String developerPayload) {
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
				}
			});
		}
	}
}
