package com.elvevan.klutchengine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.elvevan.klutchengine.host.ShadowGLSurfaceView;
import com.elvevan.klutchengine.host.ShadowKEGame;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.util.List;

/** A game launched as Android launches it (create, start, resume, focus), with its GL surface driven by hand. */
public class GameRun<T extends KEActivity> {
	public final ActivityController<T> controller;
	public final T activity;
	public final ShadowGLSurfaceView surface;

	public GameRun(Class<T> activityClass, Bundle savedState) {
		controller = Robolectric.buildActivity(activityClass);
		if (savedState == null) {
			controller.setup();
		} else {
			controller.setup(savedState);
		}
		activity = controller.get();
		surface = Shadow.extract(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
	}

	/** A new process of the game: the engine's statics and the native side start afresh. */
	public static <T extends KEActivity> GameRun<T> launch(Class<T> activityClass) {
		try {
			Field firstResume = KEView.class.getDeclaredField("gFirstResume");
			firstResume.setAccessible(true);
			firstResume.set(null, true);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		ShadowKEGame.reset();
		return new GameRun<T>(activityClass, null);
	}

	/** Surface created at 800x480, then frames until the engine has started. */
	public GameRun<T> startRendering() {
		surface.createSurface();
		surface.changeSurface(800, 480);
		frame();
		frame();
		return this;
	}

	/** Lets the main thread run what is posted to it, then draws one frame. */
	public void frame() {
		idle();
		surface.drawFrame();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The engine calls since the last drain, less draw, update and initUpdate. */
	public static List<String> drain() {
		List<String> calls = ShadowKEGame.getCalls();
		calls.removeIf(c -> c.equals("draw()") || c.equals("update()") || c.equals("initUpdate()"));
		ShadowKEGame.clear();
		return calls;
	}
}
