/*
 * Drives the engine view through its surface callbacks, touch dispatch and activity lifecycle, and
 * checks which calls the game library receives. renderLoop reads ShadowKEGame's raw call log,
 * which includes per-frame calls. The other tests read GameRun.drain() after a frame, because
 * input and lifecycle events reach the game only when a frame runs.
 */
package com.elvevan.klutchengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.elvevan.klutchengine.host.ShadowKEGame;
import com.elvevan.littlechomp.KELittleChompActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KEViewTest {
	/** Render loop: draw from the first frame, initUpdate until init, then start once, update and draw. */
	@Test
	public void renderLoop() {
		GameRun<KELittleChompActivity> game = GameRun.launch(KELittleChompActivity.class);
		game.surface.createSurface();
		game.frame();
		// Before the surface has a size, the first frame already calls initUpdate and draw but not
		// init.
		assertEquals(List.of("handleContextCreated()", "initUpdate()", "draw()"), ShadowKEGame.getCalls());
		ShadowKEGame.clear();
		game.surface.changeSurface(800, 480);
		game.frame();
		game.frame();
		String data = RuntimeEnvironment.getApplication().getDataDir().getPath();
		List<String> calls = ShadowKEGame.getCalls();
		// Everything after the init call's last space is cut off, so only the size, flag, user and
		// three paths are compared. For example, a data dir of /d gives /d/cache and /d/files.
		assertEquals("init(800, 480, false, DefaultUser, " + RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir
				+ ", " + data + "/cache, " + data + "/files, ", calls.get(0).substring(0, calls.get(0).lastIndexOf(' ') + 1));
		// start appears exactly once, after initUpdate; from then on the frames alternate update
		// and draw.
		assertEquals(List.of("initUpdate()", "start()", "draw()", "update()", "draw()"), calls.subList(1, 6));
		game.surface.destroyContext();
		assertEquals("handleContextDestroyed()", ShadowKEGame.getCalls().get(6));
	}

	/** Touch: one finger's down, move, up; a second finger's down reports only it, a move every finger. */
	@Test
	public void touches() {
		GameRun<KELittleChompActivity> game = GameRun.launch(KELittleChompActivity.class).startRendering();
		GameRun.drain();
		touch(game, MotionEvent.ACTION_DOWN, 1);
		// Puts pointer index 1 into the action's index bits: ACTION_POINTER_DOWN is 5 and 1 << 8
		// is 256, so the action is 261.
		touch(game, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2);
		touch(game, MotionEvent.ACTION_MOVE, 2);
		touch(game, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2);
		// A cancel is expected to reach the game like an up, with action code 2.
		touch(game, MotionEvent.ACTION_CANCEL, 1);
		assertEquals(List.of(), GameRun.drain());
		game.frame();
		// In each entry the third value is the action (0 down, 1 move, 2 up) and the fourth is the
		// pointer id. A pointer down or up reports only finger 1, while a move reports both
		// fingers.
		assertEquals(List.of("handleTouch(100, 200, 0, 0)", "handleTouch(300, 400, 0, 1)", "handleTouch(100, 200, 1, 0)",
				"handleTouch(300, 400, 1, 1)", "handleTouch(300, 400, 2, 1)", "handleTouch(100, 200, 2, 0)"), GameRun.drain());
	}

	private static void touch(GameRun<?> game, int action, int fingers) {
		PointerProperties[] properties = new PointerProperties[fingers];
		PointerCoords[] coords = new PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = i;
			coords[i] = new PointerCoords();
			// Finger i sits at (100.7 + 200i, 200 + 200i). The .7 checks that x arrives truncated:
			// 100.7 is reported as 100 and finger 1's 300.7 as 300.
			coords[i].x = 100.7f + 200 * i;
			coords[i].y = 200 + 200 * i;
		}
		game.activity.findViewById(android.R.id.content).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Pause, then resume: active again only once the window has focus; the first resume sends nothing. */
	@Test
	public void lifecycle() {
		GameRun<KELittleChompActivity> game = GameRun.launch(KELittleChompActivity.class).startRendering();
		assertFalse(GameRun.drain().contains("handleBecomeActive()"));
		game.controller.pause();
		game.frame();
		assertEquals(List.of("handleBecomeInactive()"), GameRun.drain());
		game.controller.resume();
		game.frame();
		// Resume without window focus must not make the game active.
		assertEquals(List.of(), GameRun.drain());
		game.controller.windowFocusChanged(true);
		game.frame();
		assertEquals(List.of("handleBecomeActive()"), GameRun.drain());
		// handleWillTerminate is expected straight from destroy, with no frame in between.
		game.controller.pause().stop().destroy();
		assertEquals(List.of("handleWillTerminate()"), GameRun.drain());
	}
}
