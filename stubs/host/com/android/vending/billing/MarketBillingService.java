/*
 * Stand-in for Google Play's in-app billing service (version 2 of its protocol), the Play Store
 * app's side of billing, which is not here. It answers each request Bundle as the protocol says
 * and sends its outcomes as the service's broadcasts. It answers unpaid: a purchase is cancelled
 * unless a test's own call marked that product paid; purchase data is signed with the stand-in's
 * own key. A run or test installs it for bindService under Robolectric with install().
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MarketBillingService extends IMarketBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	private final Context mContext;
	private final KeyPair mKeys;
	private final List<Bundle> mRequests = new ArrayList<Bundle>();
	private final Set<String> mPaid = new HashSet<String>();
	/** Orders of this device's purchases, by product. */
	private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
	/** Orders not yet confirmed, by notification id. */
	private final Map<String, JSONObject> mUnconfirmed = new LinkedHashMap<String, JSONObject>();
	private long mNextRequestId = 1;
	private int mRefusal = RESULT_OK;

	private MarketBillingService(Context context) throws Exception {
		mContext = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		mKeys = generator.generateKeyPair();
	}

	/** Makes the service bindable from the app, as installing the store app would. */
	public static MarketBillingService install(Application application) throws Exception {
		MarketBillingService service = new MarketBillingService(application);
		ComponentName component = new ComponentName("com.android.vending", MarketBillingService.class.getName());
		shadowOf(application.getPackageManager()).addServiceIfNotPresent(component);
		shadowOf(application.getPackageManager()).addIntentFilterForService(component, new IntentFilter(BIND_ACTION));
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND_ACTION).setPackage("com.android.vending"), component, service);
		return service;
	}

	/** A test's own call: this product is paid for when it is next bought. */
	public void markPaid(String productId) {
		mPaid.add(productId);
	}

	/** A test's own call: every later request is refused at once with this response code. */
	public void refuseRequests(int responseCode) {
		mRefusal = responseCode;
	}

	/** The request Bundles received, in order. */
	public List<Bundle> getRequests() {
		return new ArrayList<Bundle>(mRequests);
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		mRequests.add(request);
		String method = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		if (mRefusal != RESULT_OK) {
			response.putInt("RESPONSE_CODE", mRefusal);
			return response;
		}
		if (method.equals("CHECK_BILLING_SUPPORTED")) {
			response.putInt("RESPONSE_CODE", RESULT_OK);
			return response;
		}
		long requestId = mNextRequestId++;
		response.putLong("REQUEST_ID", requestId);
		response.putInt("RESPONSE_CODE", RESULT_OK);
		try {
			if (method.equals("REQUEST_PURCHASE")) {
				purchase(response, requestId, packageName, request);
			} else if (method.equals("GET_PURCHASE_INFORMATION")) {
				List<JSONObject> orders = new ArrayList<JSONObject>();
				for (String notifyId : request.getStringArray("NOTIFY_IDS")) {
					if (mUnconfirmed.containsKey(notifyId)) {
						orders.add(mUnconfirmed.get(notifyId));
					}
				}
				broadcastResponseCode(packageName, requestId, RESULT_OK);
				broadcastPurchases(packageName, request.getLong("NONCE"), orders);
			} else if (method.equals("CONFIRM_NOTIFICATIONS")) {
				for (String notifyId : request.getStringArray("NOTIFY_IDS")) {
					mUnconfirmed.remove(notifyId);
				}
				broadcastResponseCode(packageName, requestId, RESULT_OK);
			} else if (method.equals("RESTORE_TRANSACTIONS")) {
				broadcastResponseCode(packageName, requestId, RESULT_OK);
				if (!mOwned.isEmpty()) {
					broadcastPurchases(packageName, request.getLong("NONCE"), new ArrayList<JSONObject>(mOwned.values()));
				}
			} else {
				response.remove("REQUEST_ID");
				response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return response;
	}

	/** The checkout: cancelled unless the product was marked paid; a paid one is then notified. */
	private void purchase(Bundle response, long requestId, String packageName, Bundle request) throws JSONException {
		Intent checkout = new Intent("com.android.vending.billing.CHECKOUT").setPackage("com.android.vending");
		response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(mContext, (int) requestId, checkout, PendingIntent.FLAG_IMMUTABLE));
		String productId = request.getString("ITEM_ID");
		if (!mPaid.contains(productId)) {
			broadcastResponseCode(packageName, requestId, RESULT_USER_CANCELED);
			return;
		}
		String notifyId = "notify-" + requestId;
		JSONObject order = new JSONObject()
				.put("notificationId", notifyId)
				.put("orderId", "order-" + requestId)
				.put("packageName", packageName)
				.put("productId", productId)
				.put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0);
		if (request.containsKey("DEVELOPER_PAYLOAD")) {
			order.put("developerPayload", request.getString("DEVELOPER_PAYLOAD"));
		}
		mUnconfirmed.put(notifyId, order);
		mOwned.put(productId, order);
		broadcastResponseCode(packageName, requestId, RESULT_OK);
		mContext.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(packageName)
				.putExtra("notification_id", notifyId));
	}

	private void broadcastResponseCode(String packageName, long requestId, int responseCode) {
		mContext.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
				.putExtra("request_id", requestId)
				.putExtra("response_code", responseCode));
	}

	private void broadcastPurchases(String packageName, long nonce, List<JSONObject> orders) throws Exception {
		String signedData = new JSONObject().put("nonce", nonce).put("orders", new JSONArray(orders)).toString();
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(mKeys.getPrivate());
		signature.update(signedData.getBytes());
		mContext.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName)
				.putExtra("inapp_signed_data", signedData)
				.putExtra("inapp_signature", Base64.encodeToString(signature.sign(), Base64.NO_WRAP)));
	}
}
