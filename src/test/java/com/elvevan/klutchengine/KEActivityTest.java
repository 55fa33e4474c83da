/*
 * Robolectric tests of KEActivity's static bridges: each launches the game activity through
 * GameRun and checks what the analytics, offer, link and engine helpers leave on the shadows and
 * the activity.
 */
package com.elvevan.klutchengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elvevan.littlechomp.KELittleChompActivity;
import com.flurry.android.FlurryAgent;
import com.tapjoy.TapjoyConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KEActivityTest {
	/** Flurry: a session under the game's key from start to stop, keeping its events; params must be a Map. */
	@Test
	public void analytics() {
		GameRun<KELittleChompActivity> game = GameRun.launch(KELittleChompActivity.class);
		// The session is open with the game's key once launched; pausing and stopping end it,
		// clearing the key.
		assertEquals("YOUR_FLURRY_APP_ID", FlurryAgent.getSessionApiKey());
		KEActivity.logFlurryEvent("level_start");
		// Parameters are recorded as the Map's string form after the event name.
		KEActivity.logFlurryEventParams("level_end", Map.of("level", "3"));
		assertEquals(List.of("level_start", "level_end {level=3}"), FlurryAgent.getEvents());
		try {
			// A non-Map argument must throw ClassCastException; the AssertionError runs only if
			// the call returned.
			KEActivity.logFlurryEventParams("level_end", "level=3");
			throw new AssertionError("params not a Map");
		} catch (ClassCastException expected) {
		}
		game.controller.pause().stop();
		assertNull(FlurryAgent.getSessionApiKey());
	}

	/** Tapjoy: connected at start with the game's id and key; postActionComplete completes the action. */
	@Test
	public void tapjoy() {
		GameRun.launch(KELittleChompActivity.class);
		TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
		assertEquals("YOUR_TAPJOY_APP_ID YOUR_TAPJOY_SECRET_KEY", tapjoy.getAppId() + " " + tapjoy.getSecretKey());
		KEActivity.postActionComplete("finished_tutorial");
		assertEquals(List.of("finished_tutorial"), tapjoy.getCompletedActions());
	}

	/** Links: openURL, openMarketplace and openPaidAppMarketplace start VIEW intents (read back newest first). */
	@Test
	public void links() {
		KEActivity activity = GameRun.launch(KELittleChompActivity.class).activity;
		KEActivity.openURL("http://example.com/chomp");
		KEActivity.openMarketplace();
		KEActivity.openPaidAppMarketplace();
		// getNextStartedActivity gives the newest first, so the expected URLs are in reverse order
		// of the calls.
		for (String url : new String[] { "market://details?id=com.elvevan.littlechomp",
				"market://details?id=com.elvevan.littlechomp", "http://example.com/chomp" }) {
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW + " " + url, intent.getAction() + " " + intent.getDataString());
		}
	}

	/** Engine helpers: paths, exit to home, the last user and the Google Play entitlement status. */
	@Test
	public void engineHelpers() {
		KEActivity activity = GameRun.launch(KELittleChompActivity.class).activity;
		File path = new File(activity.getFilesDir(), "saves/slot1");
		// createPath answers 0 when it makes the nested directories, and again when they already
		// exist.
		assertEquals(0, KEView.JNI_createPath(path.getPath()));
		assertTrue(path.isDirectory());
		assertEquals(0, KEView.JNI_createPath(path.getPath()));
		KEView.JNI_doExit();
		// Exit is posted to the main looper, so it is idled first; the activity is sent home
		// rather than finished.
		GameRun.idle();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(activity.isFinishing());
		// With no stored UserId the last user is DefaultUser; the value comes from the LastUserId
		// preferences.
		assertEquals("DefaultUser", activity.getLastUser());
		activity.getSharedPreferences("LastUserId", 0).edit().putString("UserId", "chomper").commit();
		assertEquals("chomper", activity.getLastUser());
		activity.setEntitlementStatus(KEActivity.ENTITLED_YES);
		assertEquals(KEActivity.ENTITLED_UNKNOWN, activity.getEntitlementStatus());
	}
}
