/*
 * Checks launch-time setup, namely the billing support probe and the Tapjoy and Flurry ids handed
 * to those libraries, then one full session end to end. It compares the raw ShadowKEGame log's
 * first two entries with the ordered list drained from GameRun.
 */
package com.elvevan.littlechomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.android.vending.billing.MarketBillingService;
import com.elvevan.klutchengine.GameRun;
import com.elvevan.klutchengine.host.ShadowKEGame;
import com.flurry.android.FlurryAgent;
import com.tapjoy.TapjoyConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The start: Little Chomp launched as Android launches it, with the billing service installed; the
 * surface drawn at 800x480, a touch, a back press, pause and resume, and the end. Prints every
 * call the engine received, in order.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsAndRunsTheGame() throws Exception {
		MarketBillingService billing = MarketBillingService.install(RuntimeEnvironment.getApplication());
		GameRun<KELittleChompActivity> game = GameRun.launch(KELittleChompActivity.class);
		// The first billing request sent at launch is the support check.
		assertEquals("CHECK_BILLING_SUPPORTED", billing.getRequests().get(0).getString("BILLING_REQUEST"));
		assertEquals("YOUR_TAPJOY_APP_ID", TapjoyConnect.getTapjoyConnectInstance().getAppId());
		assertEquals("YOUR_FLURRY_APP_ID", FlurryAgent.getSessionApiKey());

		game.startRendering();
		game.frame();
		// Each event uses the same timestamp for its down time and event time. The three actions
		// make one finger's down, move and up at (100, 200).
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			game.activity.findViewById(android.R.id.content).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, 200, 0));
		}
		game.frame();
		game.activity.onBackPressed();
		game.frame();
		game.controller.pause();
		game.frame();
		game.controller.resume();
		game.controller.windowFocusChanged(true);
		game.frame();
		game.surface.destroyContext();
		game.controller.pause().stop().destroy();

		List<String> calls = ShadowKEGame.getCalls();
		for (String call : calls) {
			// Prints the raw log, per-frame calls included, so a failure can be read against the
			// full sequence.
			System.out.println("engine: " + call);
		}
		String apk = RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir;
		assertEquals("handleContextCreated()", calls.get(0));
		// The call itself is the failure message, so a mismatch shows what init actually received.
		assertTrue(calls.get(1), calls.get(1).startsWith("init(800, 480, false, DefaultUser, " + apk + ", "));
		List<String> events = GameRun.drain();
		// The drained list omits the per-frame initUpdate, update and draw calls that the raw log
		// holds. The context is destroyed before pause, so handleContextDestroyed comes before
		// handleWillTerminate.
		assertEquals(List.of("handleContextCreated()", calls.get(1), "start()",
				"handleTouch(100, 200, 0, 0)", "handleTouch(100, 200, 1, 0)", "handleTouch(100, 200, 2, 0)",
				"handleBackButton()", "handleBecomeInactive()", "handleBecomeActive()",
				"handleContextDestroyed()", "handleWillTerminate()"), events);
	}
}
