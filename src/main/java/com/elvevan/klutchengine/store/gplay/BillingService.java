/*
 * Drives in-app purchases over the bound IMarketBillingService. Each request subclass builds a
 * Bundle, sends it and records the service's request id, and the receiver registered on the
 * context later matches RESPONSE_CODE broadcasts to those ids. That receiver also turns
 * notifications into GET_PURCHASE_INFORMATION requests and verifies signed purchase data before
 * confirming it. Requests made while no service is connected wait in mPendingRequests and run in
 * onServiceConnected. setContext must come before any request, since binding and bundle building
 * use mContext, and unbind releases both the binding and the receiver. Outcomes reach the game
 * through ResponseHandler's static observer.
 */
package com.elvevan.klutchengine.store.gplay;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.elvevan.klutchengine.store.gplay.Consts.ResponseCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to Google Play's in-app billing service (protocol version 2): binds to it, sends each
 * request as a Bundle, and takes the service's broadcasts (response codes, notifications and
 * signed purchase data) through a receiver registered on the context. Requests made before the
 * binding completes are sent once it does.
 */
public class BillingService implements ServiceConnection {
	private static final String TAG = "KlutchEngine";
	/**
	 * The bind intent is pinned to this package, and bindToMarketBillingService checks that it
	 * resolves before binding.
	 */
	private static final String MARKET_PACKAGE = "com.android.vending";

	/**
	 * Set by setContext; the binding and every request bundle read it, so it must be set before
	 * the first request.
	 */
	private Context mContext;
	/**
	 * Non-null only between onServiceConnected and a disconnect, unbind or RemoteException;
	 * runRequest uses it to choose between sending now and queueing.
	 */
	private IMarketBillingService mService;
	/**
	 * True once bindService succeeded; it keeps runRequest from binding again while a connection
	 * is pending, and tells unbind whether unbindService is owed.
	 */
	private boolean mBound = false;

	/**
	 * Requests waiting for the connection; onServiceConnected runs them in order of arrival.
	 */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Requests that got a service request id, keyed by that id until their RESPONSE_CODE broadcast
	 * removes them; a request answering -1 is never stored.
	 */
	private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The signed data and signature go to purchaseStateChanged, which verifies them before
			// anything reaches the observer.
			if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
				purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
						intent.getStringExtra(Consts.INAPP_SIGNATURE));
			} else if (Consts.ACTION_NOTIFY.equals(action)) {
				// A notification carries only an id; the purchase details come back as a
				// PURCHASE_STATE_CHANGED broadcast answering this request.
				new NotificationsRequest(Consts.GET_PURCHASE_INFORMATION,
						new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) }).runRequest();
			} else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
				// remove both finds and forgets the request, so a repeated broadcast for the same
				// id finds nothing; a missing id reads as -1, which is never stored.
				BillingRequest request = mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
				if (request != null) {
					// A missing code defaults to RESULT_ERROR's ordinal, 6, and out-of-range
					// numbers also map to RESULT_ERROR.
					request.responseCodeReceived(ResponseCode.valueOf(
							intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal())));
				}
			}
		}
	};

	/** One request to the service. */
	abstract class BillingRequest {
		/** Sends the request; answers the service's request id, or -1 for one answered at once. */
		protected abstract long run() throws RemoteException;

		/** The service's response code for this request. */
		protected void responseCodeReceived(ResponseCode responseCode) {
		}

		/** Sends now when connected, else binds and sends once connected; false when it can't. */
		public boolean runRequest() {
			if (mService != null) {
				return runIfConnected();
			}
			// Binds only when no binding is pending; with a bind already under way the request
			// just joins the queue.
			if (!mBound && !bindToMarketBillingService()) {
				return false;
			}
			mPendingRequests.add(this);
			return true;
		}

		boolean runIfConnected() {
			try {
				// For example RequestPurchase answers the id from the service's bundle, say 42,
				// which is stored so the later broadcast with request_id 42 reaches it.
				long requestId = run();
				if (requestId >= 0) {
					mSentRequests.put(requestId, this);
				}
				return true;
			} catch (RemoteException e) {
				Log.w(TAG, "billing service died: " + e);
				// Clearing mService makes later requests queue instead of calling the dead binder.
				mService = null;
				return false;
			}
		}

		/**
		 * Every request carries the method name, API version 2 and this app's package name;
		 * subclasses add their own keys.
		 */
		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, 2);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
			return request;
		}

		/** Sends the Bundle; a request the service refuses at once gets that response code now. */
		protected Bundle send(Bundle request) throws RemoteException {
			Bundle response = mService.sendBillingRequest(request);
			// A missing code key reads as 0, which maps to RESULT_OK.
			ResponseCode code = ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
			Log.i(TAG, request.getString(Consts.BILLING_REQUEST_METHOD) + " received " + code);
			// Only a refusal is reported here; a success is reported later by the RESPONSE_CODE
			// broadcast for the stored id.
			if (code != ResponseCode.RESULT_OK) {
				responseCodeReceived(code);
			}
			return response;
		}
	}

	class CheckBillingSupported extends BillingRequest {
		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle(Consts.CHECK_BILLING_SUPPORTED);
			request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, Consts.ITEM_TYPE_INAPP);
			Bundle response = send(request);
			// Compares the raw int with RESULT_OK's ordinal, 0; a refusal was already reported
			// through send.
			if (response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE) == ResponseCode.RESULT_OK.ordinal()) {
				ResponseHandler.checkBillingSupportedResponse(true, Consts.ITEM_TYPE_INAPP);
			}
			// Answers -1 so nothing is stored: the synchronous answer is the whole result.
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			// Any code that reaches here means unsupported, since send calls this only for non-OK
			// codes and no id is stored for a broadcast.
			ResponseHandler.checkBillingSupportedResponse(false, Consts.ITEM_TYPE_INAPP);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mProductType;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String productType, String developerPayload) {
			mProductId = productId;
			mProductType = productType;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle(Consts.REQUEST_PURCHASE);
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mProductType);
			if (mDeveloperPayload != null) {
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			Bundle response = send(request);
			PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			// Without a checkout PendingIntent there is no page to open and no id to wait for.
			if (pendingIntent == null) {
				return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			// The empty Intent is the fill-in intent for the checkout page that the observer's
			// activity starts.
			ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle(Consts.RESTORE_TRANSACTIONS);
			// Security remembers this nonce; signed data answering the request must carry it, or
			// verifyPurchase drops it.
			request.putLong(Consts.BILLING_REQUEST_NONCE, Security.generateNonce());
			return send(request).getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/** GET_PURCHASE_INFORMATION (with a nonce) or CONFIRM_NOTIFICATIONS for these notifications. */
	class NotificationsRequest extends BillingRequest {
		/**
		 * With no responseCodeReceived override, codes for these requests go no further than
		 * send's log line.
		 */
		private final String mMethod;
		private final String[] mNotifyIds;

		NotificationsRequest(String method, String[] notifyIds) {
			mMethod = method;
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle(mMethod);
			// Only GET_PURCHASE_INFORMATION carries a nonce, since only its answer comes back as
			// signed data.
			if (mMethod.equals(Consts.GET_PURCHASE_INFORMATION)) {
				request.putLong(Consts.BILLING_REQUEST_NONCE, Security.generateNonce());
			}
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return send(request).getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	public void setContext(Context context) {
		mContext = context;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Consts.ACTION_RESPONSE_CODE);
		filter.addAction(Consts.ACTION_NOTIFY);
		filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
		// Receives the three broadcast actions on this context until unbind unregisters it.
		mContext.registerReceiver(mReceiver, filter);
	}

	/** False when no billing service is there to bind to. */
	private boolean bindToMarketBillingService() {
		Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(MARKET_PACKAGE);
		// Resolving first means no bind is attempted without the store's billing service, and
		// runRequest then answers false.
		if (mContext.getPackageManager().resolveService(intent, 0) == null) {
			Log.i(TAG, "no billing service installed");
			return false;
		}
		// True only means the connection is under way; onServiceConnected runs later.
		mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
		return mBound;
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String productType, String developerPayload) {
		return new RequestPurchase(productId, productType, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	/** Hands each verified order to the observer and confirms its notification. */
	private void purchaseStateChanged(String signedData, String signature) {
		// null means nothing verified (missing or bad signature, unknown nonce, unreadable JSON),
		// so nothing reaches the observer or is confirmed.
		ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(signedData, signature);
		if (purchases == null) {
			return;
		}
		ArrayList<String> notifyIds = new ArrayList<String>();
		for (Security.VerifiedPurchase purchase : purchases) {
			if (purchase.notificationId != null) {
				notifyIds.add(purchase.notificationId);
			}
			// Each order reaches the observer before its confirmation is sent.
			ResponseHandler.purchaseResponse(purchase.purchaseState, purchase.productId,
					purchase.purchaseTime, purchase.developerPayload);
		}
		// Orders with notification ids are confirmed together in one CONFIRM_NOTIFICATIONS
		// request; with none, nothing is sent.
		if (!notifyIds.isEmpty()) {
			new NotificationsRequest(Consts.CONFIRM_NOTIFICATIONS, notifyIds.toArray(new String[notifyIds.size()])).runRequest();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.i(TAG, "billing service connected");
		mService = IMarketBillingService.Stub.asInterface(service);
		BillingRequest request;
		// Drains the queue in order; once one send throws, mService is null, so that request and
		// every later one in the queue get RESULT_SERVICE_UNAVAILABLE.
		while ((request = mPendingRequests.poll()) != null) {
			if (mService == null || !request.runIfConnected()) {
				request.responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.w(TAG, "billing service disconnected");
		// mBound stays true, so new requests queue until onServiceConnected runs again.
		mService = null;
	}

	/** Lets the service go and stops taking its broadcasts. */
	public void unbind() {
		// unbindService is called only for a binding that succeeded.
		if (mBound) {
			mContext.unbindService(this);
			mBound = false;
		}
		mService = null;
		mContext.unregisterReceiver(mReceiver);
	}
}
