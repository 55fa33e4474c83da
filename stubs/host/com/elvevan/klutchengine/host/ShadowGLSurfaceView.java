/*
 * Stand-in for the GPU and EGL behind GLSurfaceView: a Robolectric shadow that replaces
 * Robolectric's own. There is no GL thread; the view keeps the Renderer and EGLContextFactory it
 * is given and queues queueEvent runnables, and a run drives the surface as the GL thread would.
 */
package com.elvevan.klutchengine.host;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	/** The EGL of this machine: the stand-in EGLImpl, as EGL has no GPU here. */
	private static final EGL10 EGL = (EGL10) EGLContext.getEGL();

	private GLSurfaceView.Renderer mRenderer;
	private GLSurfaceView.EGLContextFactory mContextFactory;
	private EGLContext mContext;
	private final List<Runnable> mEvents = new ArrayList<Runnable>();
	private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) { mRenderer = renderer; }

	@Implementation
	protected void setEGLContextFactory(GLSurfaceView.EGLContextFactory factory) { mContextFactory = factory; }

	@Implementation
	protected synchronized void queueEvent(Runnable r) { mEvents.add(r); }

	@Implementation
	protected void onPause() {}

	@Implementation
	protected void onResume() {}

	@Implementation
	protected void requestRender() {}

	@Implementation
	protected void setRenderMode(int renderMode) { mRenderMode = renderMode; }

	@Implementation
	protected int getRenderMode() { return mRenderMode; }

	@Implementation
	protected void surfaceCreated(SurfaceHolder holder) {}

	@Implementation
	protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}

	@Implementation
	protected void surfaceDestroyed(SurfaceHolder holder) {}

	/** The surface is created: a new EGL context from the factory, then onSurfaceCreated. */
	public void createSurface() {
		mContext = mContextFactory.createContext(EGL, null, null);
		mRenderer.onSurfaceCreated(null, null);
	}

	public void changeSurface(int width, int height) {
		mRenderer.onSurfaceChanged(null, width, height);
	}

	/** One frame: the queued events first, then onDrawFrame. */
	public void drawFrame() {
		List<Runnable> events;
		synchronized (this) {
			events = new ArrayList<Runnable>(mEvents);
			mEvents.clear();
		}
		for (Runnable event : events) {
			event.run();
		}
		mRenderer.onDrawFrame(null);
	}

	public void destroyContext() {
		mContextFactory.destroyContext(EGL, null, mContext);
	}
}
