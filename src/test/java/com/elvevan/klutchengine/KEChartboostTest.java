/*
 * Checks that interstitial and more-apps ads cached and shown from a background thread take effect
 * only once the main looper runs. Showing an ad empties its cache, and a back press first closes
 * whatever is showing and recaches it. Only a back press with no ad showing reaches the game.
 */
package com.elvevan.klutchengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvevan.littlechomp.KELittleChompActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KEChartboostTest {
	private static final String LOCATION = "Main Menu";

	/** Runs on a thread of its own, as the native game does, and waits for it. */
	private static void offTheUiThread(Runnable call) throws Exception {
		// Joining before returning lets the following assertFalse show that the cache stays empty
		// until GameRun.idle() runs the posted work.
		Thread thread = new Thread(call);
		thread.start();
		thread.join();
	}

	private static void pressBack(GameRun<?> game, List<String> expectedCalls) {
		game.activity.onBackPressed();
		// The frame is needed because queued input reaches the game only when a frame runs, as the
		// touch test in KEViewTest shows.
		game.frame();
		assertEquals(expectedCalls, GameRun.drain());
	}

	/** Ads cached and shown from off the UI thread; back closes and recaches them, else reaches the game. */
	@Test
	public void adsShowAndBackClosesThem() throws Exception {
		GameRun<KELittleChompActivity> game = GameRun.launch(KELittleChompActivity.class).startRendering();
		// Discards the launch calls so that each pressBack compares only the calls its own back
		// press caused.
		GameRun.drain();
		offTheUiThread(() -> KEChartboost.cacheInterstitial(LOCATION));
		assertFalse(KEChartboost.mCB.hasCachedInterstitial(LOCATION));
		GameRun.idle();
		assertTrue(KEChartboost.mCB.hasCachedInterstitial(LOCATION));
		offTheUiThread(() -> KEChartboost.showInterstitial(LOCATION));
		GameRun.idle();
		assertEquals(LOCATION, KEChartboost.mCB.getShowingInterstitial());
		assertFalse(KEChartboost.mCB.hasCachedInterstitial(LOCATION));
		// While the interstitial shows, back is consumed by the ad and the game receives nothing.
		pressBack(game, List.of());
		assertNull(KEChartboost.mCB.getShowingInterstitial());
		assertTrue(KEChartboost.mCB.hasCachedInterstitial(LOCATION));
		offTheUiThread(() -> KEChartboost.cacheMoreApps());
		assertFalse(KEChartboost.mCB.hasCachedMoreApps());
		GameRun.idle();
		assertTrue(KEChartboost.mCB.hasCachedMoreApps());
		offTheUiThread(() -> KEChartboost.showMoreApps());
		GameRun.idle();
		assertTrue(KEChartboost.mCB.isShowingMoreApps());
		assertFalse(KEChartboost.mCB.hasCachedMoreApps());
		pressBack(game, List.of());
		assertFalse(KEChartboost.mCB.isShowingMoreApps());
		assertTrue(KEChartboost.mCB.hasCachedMoreApps());
		// Nothing is showing now, so this third press is the first one to reach the game.
		pressBack(game, List.of("handleBackButton()"));
	}
}
