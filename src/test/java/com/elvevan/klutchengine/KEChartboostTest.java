package com.elvevan.klutchengine;

import static com.elvevan.klutchengine.GameRun.*;
import static com.elvevan.klutchengine.KEChartboost.*;
import static org.junit.Assert.*;

import com.elvevan.littlechomp.KELittleChompActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KEChartboostTest {
	static final String L = "Main Menu";

	static void off(Runnable r) throws Exception {
		Thread t = new Thread(r);
		t.start();
		t.join();
	}

	static void back(GameRun<?> g, List<String> want) {
		g.activity.onBackPressed();
		g.frame();
		assertEquals(want, drain());
	}

	/** Ads cached and shown from off the UI thread; back closes and recaches them, else reaches the game. */
	@Test
	public void ads13() throws Exception {
		GameRun<KELittleChompActivity> g = launch(KELittleChompActivity.class).startRendering();
		drain();
		off(() -> cacheInterstitial(L));
		assertFalse(mCB.hasCachedInterstitial(L));
		idle();
		assertTrue(mCB.hasCachedInterstitial(L));
		off(() -> showInterstitial(L));
		idle();
		assertEquals(L, mCB.getShowingInterstitial());
		assertFalse(mCB.hasCachedInterstitial(L));
		back(g, List.of());
		assertNull(mCB.getShowingInterstitial());
		assertTrue(mCB.hasCachedInterstitial(L));
		off(() -> cacheMoreApps());
		assertFalse(mCB.hasCachedMoreApps());
		idle();
		assertTrue(mCB.hasCachedMoreApps());
		off(() -> showMoreApps());
		idle();
		assertTrue(mCB.isShowingMoreApps());
		assertFalse(mCB.hasCachedMoreApps());
		back(g, List.of());
		assertFalse(mCB.isShowingMoreApps());
		assertTrue(mCB.hasCachedMoreApps());
		back(g, List.of("handleBackButton()"));
	}
}
