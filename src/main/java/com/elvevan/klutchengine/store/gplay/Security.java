package com.elvevan.klutchengine.store.gplay;

import android.util.Base64;
import android.util.Log;

import com.elvevan.klutchengine.store.gplay.Consts.PurchaseState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Checks the signed purchase data that the billing service sends against the game's public key,
 * and keeps the nonces of the requests that asked for it.
 */
public class Security {
	private static final String TAG = "KlutchEngine";

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	/** The game's RSA public key, Base64 encoded, as its store listing gives it. */
	public static String base64EncodedPublicKey;

	/** One order of signed data that verified. */
	public static class VerifiedPurchase {
		public PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public long purchaseTime;
		public String developerPayload;
	}

	public static synchronized long generateNonce() {
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	/**
	 * Answers the orders of signedData, or null when the signature is missing, empty or does not
	 * verify with the public key, when the nonce was not asked for, or when the data can't be read.
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
		if (signedData == null || signature == null || signature.length() == 0) {
			Log.e(TAG, "purchase data is not signed");
			return null;
		}
		if (!verify(signedData, signature)) {
			Log.w(TAG, "signature does not match data");
			return null;
		}

		ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
		try {
			JSONObject json = new JSONObject(signedData);
			synchronized (Security.class) {
				if (!sKnownNonces.remove(json.optLong("nonce"))) {
					Log.w(TAG, "nonce not found");
					return null;
				}
			}
			JSONArray orders = json.optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				VerifiedPurchase purchase = new VerifiedPurchase();
				purchase.purchaseState = PurchaseState.valueOf(order.getInt("purchaseState"));
				purchase.notificationId = order.optString("notificationId", null);
				purchase.productId = order.getString("productId");
				purchase.purchaseTime = order.getLong("purchaseTime");
				purchase.developerPayload = order.optString("developerPayload", null);
				purchases.add(purchase);
			}
		} catch (JSONException e) {
			Log.e(TAG, "JSON exception: " + e);
			return null;
		}
		return purchases;
	}

	private static boolean verify(String signedData, String signature) {
		try {
			byte[] keyBytes = Base64.decode(base64EncodedPublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "cannot verify signature: " + e);
			return false;
		}
	}
}
