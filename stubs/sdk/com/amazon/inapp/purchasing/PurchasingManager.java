// Stand-in for Amazon's in-app purchasing SDK (billing), which no package registry serves.
// It exists so the game's code can compile and run; it talks to no server.

package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Answers every request later, on the main thread, to the observer registered at that time.
 * Purchases fail unless a test chose another outcome with setPurchaseStatus.
 */
public final class PurchasingManager {
	private static BasePurchasingObserver observer;
	private static String userId;
	private static final Map<String, PurchaseResponse.PurchaseRequestStatus> purchaseStatuses = new HashMap<>();
	private static final Map<String, Item> catalog = new LinkedHashMap<>();
	private static final Map<String, Receipt> receipts = new LinkedHashMap<>();
	private static int nextRequestId = 1;

	private PurchasingManager() {
	}

	public static synchronized void registerObserver(BasePurchasingObserver newObserver) {
		observer = newObserver;
		answer(o -> o.onSdkAvailable(false));
	}

	public static synchronized String initiateGetUserIdRequest() {
		String requestId = newRequestId();
		final GetUserIdResponse response;
		if (userId != null) {
			response = new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId);
		} else {
			response = new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.FAILED, null);
		}
		answer(o -> o.onGetUserIdResponse(response));
		return requestId;
	}

	public static synchronized String initiatePurchaseRequest(String sku) {
		String requestId = newRequestId();
		PurchaseResponse.PurchaseRequestStatus status = purchaseStatuses.get(sku);
		if (status == null) {
			status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		}
		if (status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
			receipts.put(sku, new Receipt(sku, Item.ItemType.ENTITLED));
		}
		final PurchaseResponse response = new PurchaseResponse(requestId, status);
		answer(o -> o.onPurchaseResponse(response));
		return requestId;
	}

	public static synchronized String initiateItemDataRequest(Set<String> skus) {
		String requestId = newRequestId();
		Map<String, Item> found = new LinkedHashMap<>();
		if (skus != null) {
			for (String sku : skus) {
				Item item = catalog.get(sku);
				if (item != null) {
					found.put(sku, item);
				}
			}
		}
		final ItemDataResponse response = new ItemDataResponse(requestId, ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, found);
		answer(o -> o.onItemDataResponse(response));
		return requestId;
	}

	public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
		String requestId = newRequestId();
		final PurchaseUpdatesResponse response;
		if (userId != null) {
			response = new PurchaseUpdatesResponse(requestId, userId,
					PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
					new LinkedHashSet<>(receipts.values()));
		} else {
			response = new PurchaseUpdatesResponse(requestId, "",
					PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED,
					new LinkedHashSet<Receipt>());
		}
		answer(o -> o.onPurchaseUpdatesResponse(response));
		return requestId;
	}

	// Test hooks.

	/** Signs a store user in; null means no user is signed in. */
	public static synchronized void signIn(String newUserId) {
		userId = newUserId;
	}

	/** Chooses the outcome of later purchases of this sku (FAILED when never set). */
	public static synchronized void setPurchaseStatus(String sku, PurchaseResponse.PurchaseRequestStatus status) {
		purchaseStatuses.put(sku, status);
	}

	/** Adds an item to the store's catalog, answered by item data requests. */
	public static synchronized void addCatalogItem(String sku, String price) {
		catalog.put(sku, new Item(sku, price));
	}

	/** Makes the store hold a receipt for this sku, answered by purchase updates requests. */
	public static synchronized void addReceipt(String sku, Item.ItemType type) {
		receipts.put(sku, new Receipt(sku, type));
	}

	/** Forgets the user, purchase outcomes, catalog, receipts and observer. */
	public static synchronized void reset() {
		observer = null;
		userId = null;
		purchaseStatuses.clear();
		catalog.clear();
		receipts.clear();
	}

	private static synchronized BasePurchasingObserver currentObserver() {
		return observer;
	}

	private static String newRequestId() {
		return "request-" + (nextRequestId++);
	}

	/** Calls the observer registered at the time, later on the main thread. */
	private static void answer(final Consumer<BasePurchasingObserver> call) {
		new Handler(Looper.getMainLooper()).post(() -> {
			BasePurchasingObserver o = currentObserver();
			if (o != null) {
				call.accept(o);
			}
		});
	}
}
