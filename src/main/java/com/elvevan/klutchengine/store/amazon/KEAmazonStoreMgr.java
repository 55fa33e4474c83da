/*
 * Connects the game to the Amazon in-app purchasing SDK. The game calls the static purchase,
 * requestRealProducts and checkEntitlement methods, which start store requests and return at once.
 * Store answers reach KEPurchaseObserver, whose response callbacks each hand the answer to a new
 * AsyncTask that reads its status and reports back through the shared gAmazonStoreMgr instance.
 * Purchase and entitlement results become Runnables queued with runOnGLThread that call KEGame.
 * Item prices instead go to KEGame directly from the background thread, and the first entitlement
 * check after a user is found sets the activity's entitlement status. The constructor must run,
 * and onStart must register the observer, before any of this works.
 */
package com.elvevan.klutchengine.store.amazon;

import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.elvevan.klutchengine.KEActivity;
import com.elvevan.klutchengine.KEGame;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class KEAmazonStoreMgr {
	private static final String TAG = "KlutchEngine";
	
	private Map<String, String> mRequestIds; // Maps request IDs to product keys
	
	/**
	 * Set only when a user ID arrives while the activity has no current user. The next entitlement
	 * result is then written to the activity as a status instead of being sent to KEGame, and the
	 * flag is cleared.
	 */
	private boolean mStartupEntitlementCheck = false;

	private KEPurchaseObserver mPurchaseObserver;
	private KEActivity mActivity;
	
	// global reference
	private static KEAmazonStoreMgr gAmazonStoreMgr = null;
	
	/**
	 * Stores itself in gAmazonStoreMgr, so the static methods and the observer's tasks all act on
	 * the most recently constructed manager.
	 */
	public KEAmazonStoreMgr(KEActivity activity) {
		KEAmazonStoreMgr.gAmazonStoreMgr = this;
		this.mActivity = activity;
		mPurchaseObserver = new KEPurchaseObserver(activity);
		mRequestIds = new HashMap<String, String>();
	}
	
	/**
	 * Registering the observer is what lets the SDK deliver onSdkAvailable and every later
	 * response to this manager.
	 */
	public void onStart() {
		PurchasingManager.registerObserver(mPurchaseObserver);
	}
	
	public void onStop() {
	}
	
	public void onResume() {
	}
	
	public void onDestroy() {
	}
	
	/**
	 * Looks up the product key that purchase stored for this request ID; an ID that purchase never
	 * recorded yields null from the map.
	 */
	private void handlePurchaseFailure(final String requestId, boolean cancelled) {
		String productKey = getProductKey(requestId);
		mActivity.runOnGLThread(new PurchaseFailureResult(productKey, cancelled));
	}
	
	private void handlePurchaseSuccess(final String requestId) {
		String productKey = getProductKey(requestId);
		mActivity.runOnGLThread(new PurchaseSuccessResult(productKey));
	}
	
	/**
	 * Example: with the startup flag set, entitled true gives status 1 and false gives 2,
	 * replacing the 0 set while the user ID was pending. Later results, such as those started by
	 * checkEntitlement, go to KEGame.handleEntitlementResult instead.
	 */
	private void handleEntitlementResult(boolean entitled) {
		if (mStartupEntitlementCheck) {
			int status = 0;
			if (entitled)
				status = 1;
			else
				status = 2;
			
			mActivity.setEntitlementStatus(status);
			mStartupEntitlementCheck = false;
		} else {
			mActivity.runOnGLThread(new EntitlementResult(entitled));
		}
	}
	
	/**
	 * Called from ItemDataAsyncTask.doInBackground, so KEGame.updateProductPrice runs on the
	 * AsyncTask's worker thread, not through runOnGLThread like the other results.
	 */
	private void handleItemResult(final String productKey, final String price) {
		KEGame.updateProductPrice(productKey, price);
	}

	/**
	 * Invoke this method to initiate an in-app purchase.
	 * This is a synchronous method which will return before the purchase completes.
	 * The status of the purchase will be passed asychronously to the game by calling
	 * KEGame.handlePurchaseSuccess or KEGame.handlePurchaseFailure.
	 * @param productKey
	 * The unique identifier for the in-app item being purchased
	 */
	public static void purchase(String productKey) {
		// The SDK returns a request ID right away. The matching PurchaseResponse carries the same
		// ID, which is how handlePurchaseSuccess and handlePurchaseFailure find the product key
		// recorded on the next line.
		String requestId = PurchasingManager.initiatePurchaseRequest(productKey);
		gAmazonStoreMgr.storeRequestId(requestId, productKey);
	}
	
	/**
	 * Restoring purchases is not supported by this store; this does nothing.
	 */
	public static void restorePurchases()
	{
	}

	/**
	 * Invoke this method to get products prices from the Amazon store.
	 * This is a synchronous method which will return before the request completes.
	 * The prices will be passed asychronously to the game by calling
	 * KEGame.updateProductPrice
	 */
	public static void requestRealProducts(Object skuSet) {
		// The argument must be a Set; its elements are passed to the SDK as SKU strings, and each
		// returned item's price reaches the game via handleItemResult.
		Set<String> productSet = (Set<String>) skuSet;
		PurchasingManager.initiateItemDataRequest(productSet);
	}
	
	public static void checkEntitlement() {
		// Offset.BEGINNING asks for the full purchase history. The answer arrives in
		// onPurchaseUpdatesResponse and ends in handleEntitlementResult.
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}
	
	private void storeRequestId(String requestId, String productKey) {
		this.mRequestIds.put(requestId, productKey);
	}
	
	private String getProductKey(String requestId) {
		return this.mRequestIds.get(requestId);
	}
	
	/**
	 * Each response callback only starts an AsyncTask; the status handling happens inside that
	 * task.
	 */
	private class KEPurchaseObserver extends BasePurchasingObserver {
        private static final String TAG = "KlutchEngine";

        public KEPurchaseObserver(final KEActivity activity) {
            super(activity);
        }
        
        /**
         * Invoked when the Amazon App Store reports that the
         * in-app purchasing SDK is available.
         */
        @Override
        public void onSdkAvailable(final boolean isSandboxMode) {
            Log.v(TAG, "onSdkAvailable recieved: Response - " + isSandboxMode);
            // The user ID response starts the startup sequence in GetUserIdAsyncTask, which
            // decides whether an entitlement check is needed.
            PurchasingManager.initiateGetUserIdRequest();
        }
        
        @Override
        public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
        	// have pending entitlement
        	mActivity.setEntitlementStatus(0);
            // GetUserIdAsyncTask later replaces the pending 0 with 2 on failure for a user-less
            // activity, or the startup entitlement check replaces it with 1 or 2.
            new GetUserIdAsyncTask().execute(getUserIdResponse);
            Log.i(TAG, "PurchaseObserver: onGetUserIdResponse: starting Asnc task");
        }

        /**
         * Receives the result of a previously sent
         * PurchasingManager.initiatePurchaseRequest.
         */
        @Override
        public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
            new PurchaseAsyncTask().execute(purchaseResponse);
        }
        
        /**
         * Receives the result of a previously sent
         * PurchasingManager.initiatePurchaseUpdatesRequest.
         */
        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        	new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
        }
        
        /**
         * Receives details regarding the requested items of the previously sent
         * PurchasingManager.initiateItemDataRequest.
         */
        @Override
        public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
        	new ItemDataAsyncTask().execute(itemDataResponse);
        }
        
        private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {

            @Override
            protected Void doInBackground(final ItemDataResponse... params) {
                final ItemDataResponse itemDataResponse = params[0];

                // Only SUCCESSFUL does any work; FAILED and other statuses leave the game's prices
                // as they were.
                switch (itemDataResponse.getItemDataRequestStatus()) {
                case SUCCESSFUL:
                    final Map<String, Item> itemData = itemDataResponse.getItemData();
                    // The map's keys are not used; each item's own SKU and price string are passed
                    // on.
                    for (String key : itemData.keySet()) {
                    	Item i = itemData.get(key);
                    	 // save price from item
                    	gAmazonStoreMgr.handleItemResult(i.getSku(), i.getPrice());
                    }
                case FAILED:
                	
                default:

                }
                return null;
            }

        }

        @SuppressWarnings("hiding")
        private class PurchaseUpdatesAsyncTask
                extends
                AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
        	
        	/**
        	 * Stays false unless a receipt of type ENTITLED is seen. It is reported in
        	 * onPostExecute whatever doInBackground returned, so a user mismatch or a FAILED
        	 * status reports not entitled.
        	 */
        	private boolean mEntitled;
        	
        	public PurchaseUpdatesAsyncTask() {
        		super();
        		mEntitled = false;
        	}

            @Override
            protected Boolean doInBackground(
                    final PurchaseUpdatesResponse... params) {
                final PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
                // The response is used only when its user ID equals the activity's current user.
                // For example, a response for a different account returns false without reading
                // its receipts.
                final String userId = mActivity.getCurrentUser();
                // verify that the userId's are the same
                if (!purchaseUpdatesResponse.getUserId().equals(userId)) {
                    return false;
                } else {
                    switch (purchaseUpdatesResponse
                            .getPurchaseUpdatesRequestStatus()) {
                        case SUCCESSFUL:
                            // any entitled receipt makes the customer entitled
                            for (final Receipt receipt : purchaseUpdatesResponse
                                    .getReceipts()) {
                            	receipt.getSku();
                            	
                                switch (receipt.getItemType()) {
                                case ENTITLED:
                                	mEntitled = true;
                                    break;
                                }
                            }
                            // Returns true even when no receipt was ENTITLED; the entitlement
                            // itself is carried by mEntitled.
                            return true;
                        case FAILED:
                        	break;
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(final Boolean success) {
                super.onPostExecute(success);
                gAmazonStoreMgr.handleEntitlementResult(mEntitled);
            }
        }

        private class PurchaseAsyncTask extends
                AsyncTask<PurchaseResponse, Void, Boolean> {
        	String mRequestId = null;

            @Override
            protected Boolean doInBackground(final PurchaseResponse... params) {
                final PurchaseResponse purchaseResponse = params[0];
                // Saved in a field because onPostExecute needs it to find the product key after
                // doInBackground finishes.
                mRequestId = purchaseResponse.getRequestId();
                // SUCCESSFUL and ALREADY_ENTITLED both count as owning the item; INVALID_SKU,
                // FAILED and any other status count as failure.
                switch (purchaseResponse.getPurchaseRequestStatus()) {
                case SUCCESSFUL:
                case ALREADY_ENTITLED:
                    // the customer owns the item
                    return true;
                case INVALID_SKU:
                case FAILED:
                default:
                	
                    break;
                }
                return false;
            }

            @Override
            protected void onPostExecute(final Boolean success) {
                super.onPostExecute(success);
                if (success) {
                	gAmazonStoreMgr.handlePurchaseSuccess(mRequestId);
                } else {
                	// Every non-owning status is reported with cancelled true, INVALID_SKU and
                	// FAILED alike.
                	gAmazonStoreMgr.handlePurchaseFailure(mRequestId, true);
                }
            }
        }

        private class GetUserIdAsyncTask extends
        AsyncTask<GetUserIdResponse, Void, Boolean> {
            private String mUserId;
            
            @Override
            protected Boolean doInBackground(final GetUserIdResponse... params) {
                final GetUserIdResponse getUserIdResponse = params[0];
                // Only a SUCCESSFUL status keeps the user ID; any other status leaves mUserId null
                // and returns false.
                if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                	mUserId = getUserIdResponse.getUserId();
                	return true;
                }
                return false;
            }

            @Override
            protected void onPostExecute(final Boolean success) {
                super.onPostExecute(success);
                if (success) {
                    Log.i(TAG, "Successful user request:" + mUserId);
    				// Only when the activity has no current user yet is a startup entitlement
    				// check started. The flag is set before the request so that its result goes to
    				// setEntitlementStatus.
    				if (mActivity.getCurrentUser() == null) {
    					// first time user - set entitlement flag
    					KEAmazonStoreMgr.this.mStartupEntitlementCheck = true;
    					PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
    				}
    				// The current user is overwritten with the new ID on every successful
    				// response, whether or not a check was started.
    				mActivity.setCurrentUser(mUserId);
    
                } else {
                	Log.i(TAG, "Failed user request");
    				// rely on previous status
    				if (mActivity.getCurrentUser() == null) {
    					// first time user - they may not have a store account
    					mActivity.setCurrentUser(mActivity.getLastUser());
    					// With no store user, the activity falls back to getLastUser and gets
    					// status 2, the same value a not-entitled startup check gives.
    					mActivity.setEntitlementStatus(2);
    				}
                }
            }
        }

    }
	
	/**
	 * Posted by handlePurchaseSuccess through runOnGLThread, so KEGame.handlePurchaseSuccess runs
	 * there instead of on the UI thread that ran onPostExecute.
	 */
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
	
	/**
	 * Carries the cancelled flag unchanged to KEGame.handlePurchaseFailure; from this manager it
	 * is always true.
	 */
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

	/**
	 * Used only when mStartupEntitlementCheck is clear, so the startup result never reaches
	 * KEGame.handleEntitlementResult.
	 */
	private class EntitlementResult implements Runnable {
		private boolean mEntitled;

		public EntitlementResult(boolean entitled) {
			mEntitled = entitled;
		}

		@Override
		public void run() {
			KEGame.handleEntitlementResult(mEntitled);
		}
	}
}
