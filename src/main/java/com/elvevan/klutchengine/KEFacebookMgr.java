/*
 * Manages a Facebook session so the user can log in with publish permission and post a photo with
 * a caption; results reach the native game through KEGame.handleFacebookActionComplete. Login runs
 * as a series of steps: each call to login performs one step. The session callback (call) or the
 * profile request's completion then calls login again while mLoggingIn is set, until the user name
 * is known and publish_stream is granted. Failures go through closeSession, which resets all login
 * state and sends the completion notice if a login was running. KEActivity forwards its result,
 * save-state, start and stop events here, and the latest instance is reachable statically.
 */
package com.elvevan.klutchengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.GraphObject;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public class KEFacebookMgr implements Session.StatusCallback
{
    private static KEFacebookMgr mInstance;
	private static String TAG = "KEFacebookMgr";

	/**
	 * Set in call from the session's granted permissions; true only when publish_stream is among
	 * them.
	 */
	private boolean mHasRequiredPermissions;
	private String mUserName;
	/**
	 * True while a login is running. Callbacks re-enter login only while it is set, so cancelLogin
	 * stops further steps.
	 */
	private volatile boolean mLoggingIn = false;
	private String mCaption;
	private Activity mActivity;
	private String mAppID;
	private Session mSession;
	private boolean mPostSuccessful;
	private String mImageFilePath;

	public static KEFacebookMgr getInstance()
	{
    	return mInstance;
    }
    
	public KEFacebookMgr(Activity activity, Bundle savedInstanceState, String appID)
	{
		mHasRequiredPermissions = false;
		mInstance = this;
		mActivity = activity;
		// appID must not be null, because new String throws on null.
		mAppID = new String(appID);
		mPostSuccessful = false;
		
		// Check for an open session
		mSession = Session.getActiveSession();
		if (mSession == null)
		{
			// If mSession is not set above then try to create it with the application state
			if (savedInstanceState != null)
			{
				// A session restored from saved state is registered with this callback and made
				// active, so its later state changes reach call.
				mSession = Session.restoreSession(activity, null, this, savedInstanceState);
				if (mSession != null)
				{
					mSession.addCallback(this);
					Session.setActiveSession(mSession);
				}
			}
		}
	}
	
	public String getUserName()
	{
		return mUserName;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    if (mSession != null) mSession.onActivityResult(mActivity, requestCode, resultCode, data);
	}
	
	public void onSaveInstanceState(Bundle outState)
	{
        if (mSession != null) Session.saveSession(mSession, outState);
	}
	
	public void onStart()
	{
        if (mSession != null) mSession.addCallback(this);
	}

	public void onStop()
	{
        if (mSession != null) mSession.removeCallback(this);
	}
	
	public void cancelLogin()
	{
		mLoggingIn = false;
	}
	
	/**
	 * Example of a first login: with no session, one is created and opened. When it opens, call
	 * records the permissions and calls login. mUserName is still null, so requestMe runs, and its
	 * completion stores the name and calls login again. If publish_stream was granted, the login
	 * ends and the native game is notified. Otherwise a publish reauthorization is requested, and
	 * call re-enters login once it finishes.
	 */
	public void login()
	{
		mLoggingIn = true;
		try
		{
			if (mSession == null) createSession(mAppID);
			Log.i(TAG, "login session state:" + mSession.getState() + " opened:" + mSession.isOpened());
			if (!mSession.isOpened())
			{
				openSession();
			}
			else if (mUserName == null)
			{
				requestMe();
			}
			else if (mHasRequiredPermissions)
			{
				mLoggingIn = false;
		        KEGame.handleFacebookActionComplete();
			}
			else
			{
				Session.ReauthorizeRequest request = new Session.ReauthorizeRequest(mActivity, Arrays.asList("publish_stream"));
				mSession.reauthorizeForPublish(request);
			}
		} catch (Throwable exception)
		{
			// Any error in a step closes the session, which also tells the native game that the
			// login ended.
			Log.e(TAG, "Login exception:" + exception.toString());
			closeSession();
		}
	}
	
	public void requestMe()
	{
		Request request = new com.facebook.Request(mSession, "me");
		request.setCallback(new Request.Callback()
        {
			@Override
            public void onCompleted(com.facebook.Response response)
			{
				Log.i(TAG, "response:" + response.toString());
				GraphObject graphObject = response.getGraphObject();
				// A failed request, or a reply without a name, ends the login through
				// closeSession.
				if (response.getError() != null || graphObject == null || graphObject.getProperty("name") == null)
				{
					closeSession();
				}
				else
				{
					mUserName = new String(String.format("%s", graphObject.getProperty("name")));
					Log.i(TAG, "facebook username:" + mUserName);
					// The next step runs only if the login was not cancelled while the request was
					// in flight.
					if (mLoggingIn) login();
				}
            }
        });
		request.executeAsync();
	}
	
	public void createSession(String appID)
	{
		mSession = new Session.Builder(mActivity).setApplicationId(appID).build();
		mSession.addCallback(this);
		Session.setActiveSession(mSession);
	}
	
	/**
	 * True only when every login step is done: the session is open, the user name is known and
	 * publish permission is held.
	 */
	public boolean isSessionValid()
	{
		if (mSession == null) return false;
		if (!mSession.isOpened()) return false;
		if (mUserName == null) return false;
		if (!mHasRequiredPermissions) return false;
		return true;
	}
	
	public void openSession()
	{
		if (!mSession.isOpened())
		{
			Session.OpenRequest request = new Session.OpenRequest(mActivity);
			request.setPermissions(Arrays.asList("publish_stream"));
			mSession.openForPublish(request);
		}
	}
	
	/**
	 * Clears all login state even when there is no session, so the next login starts over by
	 * creating a new session.
	 */
	public void closeSession()
	{
		if (mSession != null)
		{
			if (mSession.isOpened()) mSession.close();
			mSession.removeCallback(this);
		}
		mSession = null;
	    Session.setActiveSession(null);
	    mUserName = null;
		mHasRequiredPermissions = false;
		
		// The flag is cleared before notifying, so one login sends at most one completion notice
		// from here.
		if (mLoggingIn)
		{
			mLoggingIn = false;
	        KEGame.handleFacebookActionComplete();
		}
	}
	
	public boolean wasImagePostSuccessful()
	{
		return mPostSuccessful;
	}
	
	/**
	 * Every outcome ends with handleFacebookActionComplete: success, an error response or a
	 * missing file. wasImagePostSuccessful then tells which one it was.
	 */
	private void internalPostImage()
	{		
		try
		{
			com.facebook.Request request = com.facebook.Request.newUploadPhotoRequest(mSession, new File(mImageFilePath), new com.facebook.Request.Callback()
            {
                @Override
                public void onCompleted(com.facebook.Response response)
                {
    				Log.i(TAG, "image post response:" + response.toString());
                    if (response.getError() != null)
                    {
                    	mPostSuccessful = false;
                    }
                    else
                    {
                    	mPostSuccessful = true;
                    }
            		KEGame.handleFacebookActionComplete();
                }
            });
			
			Bundle params = request.getParameters();
			params.putString("message", mCaption);
			request.executeAsync();
		}
		catch (FileNotFoundException exception)
		{
			Log.e(TAG, "postImage error:" + exception.toString());
			mPostSuccessful = false;
    		KEGame.handleFacebookActionComplete();
		}
	}
	
	/**
	 * Path and caption are kept in fields and the upload runs later on the UI thread. A second
	 * call made before the first upload starts replaces the data it will use.
	 */
	public void postImage(String imageFilePath, String caption)
	{
		mImageFilePath = new String(imageFilePath);
		mCaption = new String(caption);
		Log.i(TAG, "Posting image:" + imageFilePath + " with caption:" + caption);
	    mActivity.runOnUiThread(new Runnable()
	    {
			@Override
			public void run()
			{
				KEFacebookMgr.getInstance().internalPostImage();
			}
	    });
	}
	
	@Override
	public void call(Session session, SessionState state, Exception exception)
	{
		Log.i(TAG, "Session state:" + state);
		// A closed session ends everything through closeSession. An opened one updates the
		// permission flag and, during a login, moves to the next step; other states are only
		// logged.
		if (session.isClosed())
		{
			closeSession();
		}
		else if (session.isOpened())
		{
			List<String> permissions = session.getPermissions();
			mHasRequiredPermissions = permissions.contains("publish_stream"); 
			Log.i(TAG, "permissions:" + Arrays.toString(permissions.toArray()));
			
			if (mLoggingIn) login();
		}
	}
}
