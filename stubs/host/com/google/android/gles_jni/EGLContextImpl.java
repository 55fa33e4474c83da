/*
 * Part of the stand-in for the GPU and EGL behind GLSurfaceView: EGL10 makes its EGL_NO_CONTEXT
 * from this class, whose real version binds native GL at class load. Like EGLImpl beside it, it
 * takes that version's place on the test class path. It is a context with no GL behind it.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
	final long mEGLContext;

	public EGLContextImpl(long context) {
		mEGLContext = context;
	}

	@Override
	public GL getGL() {
		return null;
	}
}
