/*
 * Hosts the engine in a GLSurfaceView with an OpenGL ES 1 context. The renderer on the GL thread
 * drives KEGame: it retries initialization each frame until that succeeds, then handles input and
 * updates the game, drawing on every active frame. Touches and queued snippets come from the UI
 * thread into static lists guarded by locks, and each frame drains them before updating. Pause and
 * resume are forwarded through queueEvent so that KEGame only runs on the GL thread. The activity
 * and context are held statically, so the static helpers need a KEView to have been constructed
 * first.
 */
package com.elvevan.klutchengine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class KEView extends GLSurfaceView {
	private static final boolean DEBUG = false;

	private static String TAG = "KlutchEngine";
	
	private static KEActivity mActivity = null;

	private static Context mContext = null;
	private static boolean mInitComplete = false;

	private enum UpdateState {
		ACTIVE, INACTIVE
	}
	
	private UpdateState mUpdateState = UpdateState.ACTIVE;

	private static String mApkFile = "";
	
	private static boolean gFirstResume = true;

	private static class ContextFactory implements
			GLSurfaceView.EGLContextFactory {
		private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		public EGLContext createContext(EGL10 egl, EGLDisplay display,
				EGLConfig eglConfig) {
			// Asks for client version 1, which matches the setEGLContextClientVersion(1) call in
			// the constructor.
			int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 1,
					EGL10.EGL_NONE};
			EGLContext context = egl.eglCreateContext(display, eglConfig,
					EGL10.EGL_NO_CONTEXT, attrib_list);
			return context;
		}

		public void destroyContext(EGL10 egl, EGLDisplay display,
				EGLContext context) {
			egl.eglDestroyContext(display, context);
			KEGame.handleContextDestroyed();
		}
	}

	private static class Renderer implements GLSurfaceView.Renderer {

		private KEView mView;

		public Renderer(KEView view) {
			mView = view; 
			// A new renderer clears the flag, so KEGame initialization runs again before any
			// updates.
			mInitComplete = false;
		}

		public void onDrawFrame(GL10 gl) {
			if (mView.mUpdateState == UpdateState.ACTIVE) {

				// KEGame.initUpdate() is called once per frame until it returns true. Until then,
				// frames draw without handling input or updating.
				if (!mInitComplete) {
					boolean initialized = KEGame.initUpdate();
					if(initialized){
						if(mActivity.isAmazon()){
							initGameCircle();
						}
						KEGame.start();
						mInitComplete = true;
					}
				} else {
					// Touches are drained before snippets and before update(), so each frame acts
					// on all input received since the last frame.
					lock.lock();
					for (KETouch touch : touches) {
						KEGame.handleTouch(touch.x, touch.y, touch.action,
								touch.index);
					}
					touches.clear();
					lock.unlock();
					
					mSnippetLock.lock();
					for (Runnable snippet : mSnippets) {
						snippet.run();
					}
					mSnippets.clear();
					mSnippetLock.unlock();
					
					KEGame.update();
				}
				KEGame.draw();
			}

		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			
			String user = getUserId();
			File cacheLoc = mContext.getCacheDir();
			File userLoc = mContext.getFilesDir();
			File storeLoc = Environment.getExternalStorageDirectory();
			// Runs on every surface size change, which passes the new size and all storage paths
			// again.
			KEGame.init(width, height, mActivity.isLite(), user, getAPKLoc(), cacheLoc.getAbsolutePath(), userLoc.getAbsolutePath(), storeLoc.getAbsolutePath());
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			KEGame.handleContextCreated();
		}
		
		private String getUserId()
		{
			return mActivity.getCurrentUser();
		}
	}

	public KEView(Context context, KEActivity activity) {
		super(context);
		
		mContext = context;
		mActivity = activity;
	
		setEGLContextClientVersion(1);

		Log.i(TAG, "PACKAGE NAME:" + mContext.getPackageName());
		
		try {
			// Looked up by reflection since the method may be missing
			Method m = GLSurfaceView.class.getMethod("setPreserveEGLContextOnPause", boolean.class);
			m.invoke(this, true);
		} catch (Throwable e) {
			Log.e(TAG, "Exception:" + e);
		}

		setEGLContextFactory(new ContextFactory());
		setRenderer(new KEView.Renderer(this));
		
	}
	
	public static String getAPKLoc() {
		
		// The empty string means the path has not been worked out yet. After the first call, the
		// cached path is returned.
		if(mApkFile.length() == 0){
			
			PackageManager packMgmr = mContext.getPackageManager();
			ApplicationInfo appInfo;
			
			try {
				appInfo = packMgmr.getApplicationInfo(mContext.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Exception:" + e);
				// Without package info there is no asset location, so startup is stopped.
				throw new RuntimeException("Unable to locate assets, aborting...");
			}
		
			try {
				String[] files = mContext.getAssets().list("Fonts");
				// The APK's own path is used only when a non-empty Fonts folder is packaged in its
				// assets.
				if (files.length > 0) {
					mApkFile = appInfo.sourceDir;
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception:" + e);
			}
			
			if(mApkFile.length() == 0){
				// Assets not packaged in this APK: fall back to a fixed
				// APK path on external storage
				mApkFile = "/sdcard/littlechomp/MunchGame-debug.apk";
			}	
			Log.i(TAG, "Assets APK:" + mApkFile);
		}
		return mApkFile;
	}

	@Override
	public void onPause() {
		
		// Set before the queued pause task, so onDrawFrame stops updating and drawing right away.
		mUpdateState = UpdateState.INACTIVE;

		Runnable pauseTask = new Runnable() {
			public void run() {
				// Perform pause actions on GL thread
				KEGame.handleBecomeInactive();
			}
		};

		queueEvent(pauseTask);

		super.onPause();
	}

	@Override
	public void onResume() {

		mUpdateState = UpdateState.ACTIVE;
		
		// The first resume after the process starts queues nothing. Every later resume notifies
		// KEGame on the GL thread.
		if (gFirstResume)
			gFirstResume = false;
		else {
			// all GL ops in one thread
			Runnable resumeTask = new Runnable() {
				public void run() {
					KEGame.handleBecomeActive();
				}
			};

			queueEvent(resumeTask);
		}
		
		super.onResume();
	}
	
	public void onDestroy()
	{
		KEGame.handleWillTerminate();		
	}

		
	static public int JNI_createPath(final String path) {
		File f = new File(path);
		// mkdirs() also returns false when the directory already exists, so the error is logged in
		// that case too. The return value is 0 whatever happens.
		if (!f.mkdirs()) {
			Log.e(TAG, "Error making path: " + path);
		}
		return 0;
	}
	
	static public int JNI_doExit() {
		
		// Posted to the UI thread because this is called from outside it.
		mActivity.runOnUiThread(new Runnable() {
	           public void run(){
	               KEActivity.getInstance().goToHomeScreen();
           	} 
		});
		
    	 return 0;
    }
	
	static public int initGameCircle() {
		
		mActivity.runOnUiThread(new Runnable() {
	           public void run(){
	        	   KEActivity.getInstance().initGameCircle();
           	} 
		});
		
    	 return 0;
    }
	
	private static class KETouch {
		public int index;
		public int x;
		public int y;
		public int action;
	}

	private static ArrayList<KETouch> touches = new ArrayList<KETouch>();
	private static ReentrantLock lock = new ReentrantLock();
	
	private static ArrayList<Runnable> mSnippets = new ArrayList<Runnable>();
	private static ReentrantLock mSnippetLock = new ReentrantLock();
	
	/**
	 * Snippets run on the GL thread at the next frame, but only once initialization has finished.
	 */
	public void queueSnippet(Runnable snippet){
		mSnippetLock.lock();
		mSnippets.add(snippet);
		mSnippetLock.unlock();
	}
	
	public void onBackButton()
	{
		Runnable snippet = new Runnable() {
			public void run(){
				KEGame.handleBackButton();
			}
		};
		queueSnippet(snippet);
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		final int action = ev.getActionMasked();
		final int actionIndex = ev.getActionIndex();
		final int actionPointerID = ev.getPointerId(actionIndex);

		int touchAction;
		switch(action){
			default:	
				// The codes are 0 for down, 1 for move and 2 for up or cancel. Every other masked
				// action is reported as 2.
				touchAction = 2; // Up or cancel
				break;
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				touchAction = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				touchAction = 1;
				break;
		}
		
		for (int p = 0; p < ev.getPointerCount(); p++) {
			final int pointerID = ev.getPointerId(p);
			// A move reports every pointer. Down and up report only the pointer whose action
			// caused the event.
			if (touchAction == 1 || pointerID == actionPointerID) {
				KETouch touch = new KETouch();
				touch.index = pointerID;
				touch.x = (int) ev.getX(p);
				touch.y = (int) ev.getY(p);
				touch.action = touchAction;
				lock.lock();
				touches.add(touch);
				lock.unlock();
			}
		}

		// Returning true consumes every touch event.
		return true;
	}
}
