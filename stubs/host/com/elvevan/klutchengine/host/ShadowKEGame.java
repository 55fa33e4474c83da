/*
 * Stand-in for the native game library (libMunchGame / libAmazonGamesJni, the game's C++ engine,
 * not part of this project): a Robolectric shadow of KEGame's native methods. It records each
 * call, with its arguments, in order; initUpdate() answers true once init(...) has been called.
 */
package com.elvevan.klutchengine.host;

import com.elvevan.klutchengine.KEGame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the engine's entry points by logging them: each shadowed native method appends its
 * name and arguments to one static list, so handleTouch(10, 20, 1, 0) is stored as
 * "handleTouch(10, 20, 1, 0)" and initUpdate as "initUpdate()". init also sets a static flag that
 * initUpdate returns. Both are static and persist until reset(); clear() empties the list but
 * keeps the flag.
 */
@Implements(KEGame.class)
public class ShadowKEGame {
	private static final List<String> sCalls = new ArrayList<String>();
	private static boolean sInitialized = false;

	/** The calls received so far, each as name(arg, arg, ...). */
	public static synchronized List<String> getCalls() {
		return new ArrayList<String>(sCalls);
	}

	public static synchronized void clear() {
		sCalls.clear();
	}

	/** Forgets the calls and the engine's init, as a new process of the game would start. */
	public static synchronized void reset() {
		sCalls.clear();
		sInitialized = false;
	}

	private static synchronized void record(String name, Object... args) {
		String list = Arrays.toString(args);
		sCalls.add(name + "(" + list.substring(1, list.length() - 1) + ")");
	}

	@Implementation
	protected static void init(int width, int height, boolean lite, String user, String apkPath, String cacheDir, String filesDir, String externalDir) {
		record("init", width, height, lite, user, apkPath, cacheDir, filesDir, externalDir);
		sInitialized = true;
	}

	@Implementation
	protected static boolean initUpdate() {
		record("initUpdate");
		return sInitialized;
	}

	@Implementation
	protected static void unlockLiteVersion() { record("unlockLiteVersion"); }

	@Implementation
	protected static void updateProductPrice(String itemId, String price) { record("updateProductPrice", itemId, price); }

	@Implementation
	protected static void start() { record("start"); }

	@Implementation
	protected static void updateUser(String userId) { record("updateUser", userId); }

	@Implementation
	protected static void draw() { record("draw"); }

	@Implementation
	protected static void update() { record("update"); }

	@Implementation
	protected static void handleContextCreated() { record("handleContextCreated"); }

	@Implementation
	protected static void handleContextDestroyed() { record("handleContextDestroyed"); }

	@Implementation
	protected static void handleTouch(int x, int y, int state, int finger) { record("handleTouch", x, y, state, finger); }

	@Implementation
	protected static void handleBackButton() { record("handleBackButton"); }

	@Implementation
	protected static void handleWillTerminate() { record("handleWillTerminate"); }

	@Implementation
	protected static void handleBecomeActive() { record("handleBecomeActive"); }

	@Implementation
	protected static void handleBecomeInactive() { record("handleBecomeInactive"); }

	@Implementation
	protected static void handlePurchaseSuccess(String productId) { record("handlePurchaseSuccess", productId); }

	@Implementation
	protected static void handlePurchaseFailure(String productId, boolean cancelled) { record("handlePurchaseFailure", productId, cancelled); }

	@Implementation
	protected static void handleFacebookActionComplete() { record("handleFacebookActionComplete"); }

	@Implementation
	protected static void handleEntitlementResult(boolean success) { record("handleEntitlementResult", success); }

	@Implementation
	protected static void handleGameCircleAuthentication(boolean success) { record("handleGameCircleAuthentication", success); }

	@Implementation
	protected static void resetAdTime() { record("resetAdTime"); }

	@Implementation
	protected static void onNoMoreApps() { record("onNoMoreApps"); }
}
