/*
 * Abstract base activity that hosts the engine's KEView and forwards Android lifecycle events to
 * the store, Facebook, analytics, offer-wall and ad helpers it creates in onCreate. Subclasses
 * pick the build through the protected fields: store flavour, lite mode, native library name and
 * service IDs. onCreate and onStart read those fields, so they must be set before this onCreate
 * runs. The static instance set in onCreate is how static helpers and other engine classes reach
 * the activity, so none of them work before it. After a pause, the view's resume is held back
 * until the window has focus again.
 */
package com.elvevan.klutchengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elvevan.klutchengine.store.amazon.KEAmazonStoreMgr;
import com.elvevan.klutchengine.store.gplay.KEStoreMgr;
import com.flurry.android.FlurryAgent;
import com.tapjoy.TapjoyConnect;

import java.util.Locale;
import java.util.Map;

public abstract class KEActivity extends Activity
{
	/**
	 * Last activity to run onCreate; null until then, and the static methods below dereference it
	 * without a check.
	 */
	private static KEActivity mInstance;
	private static String TAG = "KlutchEngine";
	
	/**
	 * Only one of the two store managers is created, chosen by isAmazon(). Every lifecycle hook
	 * branches the same way, so the other one is never touched.
	 */
	KEStoreMgr mStoreMgr;
	KEAmazonStoreMgr mAmazonStoreMgr;
	KEFacebookMgr mFacebookMgr;
	KEAmazonGameCircle mGameCircleMgr;
	private String mCurrentUser;
	private KEView mView;
	
	protected boolean mLite = false;
	protected boolean mIsAmazon = false;
	/**
	 * Passed to System.loadLibrary by KEGame, so it is a bare library name without prefix or
	 * extension.
	 */
	protected String mGameLibName = null;
	protected String mChartboostAppID = null;
	protected String mChartboostAppSignature = null;
	protected String mFacebookAppID = null;
	protected String mFlurryAppID = null;
	protected String mTapjoyAppID = null;
	protected String mTapjoySecretKey = null;
	
	// Chartboost
	private KEChartboost mKECB;
	
	// Window focus management
	private boolean mLostFocus = false;
	/**
	 * mLostFocus is set by onPause and follows window focus afterwards. mDelayedResume records
	 * that onResume ran while focus was still lost, so the view's resume is owed to
	 * onWindowFocusChanged.
	 */
	private boolean mDelayedResume = false;

	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    
    /**
     * Google Play builds always get ENTITLED_UNKNOWN from getEntitlementStatus; only Amazon builds
     * return the stored value.
     */
    public static final int ENTITLED_UNCHECKED = 0;
    public static final int ENTITLED_YES = 1;
    public static final int ENTITLED_UNKNOWN = 2;
    
    private int mEntitlementStatus = ENTITLED_UNKNOWN;
    
	public static KEActivity getInstance()
	{
		return mInstance;
	}
	
	public String getGameLibName()
	{
		return mGameLibName;
	}
	
	/**
	 * The runnable runs on the view's GL thread, not the caller's; this needs the view that
	 * onCreate creates.
	 */
	public void runOnGLThread(Runnable snippet)
	{
		mView.queueSnippet(snippet);
	}
	
	/**
	 * Starts the home screen as a new task, which sends the game to the background without
	 * finishing this activity.
	 */
	public void goToHomeScreen()
	{		
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// Published first so that code reached during the rest of setup can already find the
    	// activity through getInstance.
    	mInstance = this;
    	
    	// Both branches start with the same "DefaultUser" user; only the store manager differs.
    	if (isAmazon())
    	{
    		setCurrentUser("DefaultUser");
    		mAmazonStoreMgr = new KEAmazonStoreMgr(this);    		
    	}
    	else
    	{
    		setCurrentUser("DefaultUser");
    		mStoreMgr = new KEStoreMgr(this);
    	}

		// The offer-wall connection is requested only on non-Amazon builds, and postActionComplete
		// reports actions under the same condition.
		if (!isAmazon()) TapjoyConnect.requestTapjoyConnect(getApplication(), mTapjoyAppID, mTapjoySecretKey);

		// Receiving the saved state lets the Facebook helper restore its session when the activity
		// is recreated.
		mFacebookMgr = new KEFacebookMgr(this, savedInstanceState, mFacebookAppID);
		mView = new KEView(getApplication(), this);
		setContentView(mView);
		mKECB = new KEChartboost(this, mChartboostAppID, mChartboostAppSignature);
	}

	/**
	 * Every result is forwarded to the Facebook helper, whose session needs it to finish login and
	 * permission flows.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		mFacebookMgr.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mFacebookMgr.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		if (isAmazon())
		{
			mAmazonStoreMgr.onStart();
		}
		else
		{
			mStoreMgr.onStart();
		}

		FlurryAgent.onStartSession(this, mFlurryAppID);
		mFacebookMgr.onStart();
		mKECB.onStart(this);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (isAmazon())
		{
			mAmazonStoreMgr.onStop();
		}
		else
		{
			mStoreMgr.onStop();
		}
		
		FlurryAgent.onEndSession(this);
		mFacebookMgr.onStop();
		mKECB.onStop(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mView.onDestroy();
		
		if (isAmazon())
		{
			mAmazonStoreMgr.onDestroy();
		}
		else
		{
			mStoreMgr.onDestroy();
		}
	}
	
	@Override
	protected void onPause()
	{
		// Set before the view pauses, so the next onResume knows focus was lost and defers the
		// view's resume.
		mLostFocus = true;
		super.onPause();
		mView.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (isAmazon())
		{
			mAmazonStoreMgr.onResume();
		}
		
		// Example: onPause sets mLostFocus, then onResume sets mDelayedResume and skips the view.
		// When focus returns, onWindowFocusChanged clears the flag and resumes the view. If focus
		// was not lost, the view resumes here directly.
		mDelayedResume = mLostFocus;
		if (!mLostFocus) mView.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		// The ad SDK sees the back key first; the game gets it only when the SDK did not consume
		// it.
		if (!mKECB.onBackPressed())
		{
			mView.onBackButton();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mLostFocus = !hasFocus;
		// A pending resume is delivered once, on the first focus gain after onResume.
		if (mDelayedResume && hasFocus)
		{
			mDelayedResume = false;
			mView.onResume();
		}
	}
	
    public boolean isAmazon()
    {
		return mIsAmazon;
	}
    
    public boolean isLite()
    {
    	return mLite;
    }
    
    public void initGameCircle()
    {
    	mGameCircleMgr = new KEAmazonGameCircle(this);
    }
    
    public void setCurrentUser(String user)
    {
    	mCurrentUser = user;
    }
    
    public String getLastUser()
    {
    	// Reads a user id from a private preferences file, falling back to "DefaultUser" when none
    	// is stored; nothing in this class writes it.
    	SharedPreferences preferences = getSharedPreferences("LastUserId", MODE_PRIVATE);
    	String cachedUser = preferences.getString("UserId", "DefaultUser");
    	return cachedUser;
    }
    
    public String getCurrentUser()
    {
    	return mCurrentUser;
    }
    
    public int getEntitlementStatus()
    {
    	if (!isAmazon()) return ENTITLED_UNKNOWN; // GP
    	return mEntitlementStatus;
    }
    
    public void setEntitlementStatus(int newEntitlementStatus)
    {
    	mEntitlementStatus = newEntitlementStatus;
    }
    
	public static void logFlurryEvent(String event)
	{
		FlurryAgent.logEvent(event);
	}

	/**
	 * params must be a Map of strings to strings; a value that is not a Map throws
	 * ClassCastException here.
	 */
	public static void logFlurryEventParams(String event, Object params)
	{
		FlurryAgent.logEvent(event, (Map<String,String>)params);
	}
	
	public static void postActionComplete(String action)
	{
		if (!getInstance().isAmazon()) TapjoyConnect.getTapjoyConnectInstance().actionComplete(action);
	}
	
	/**
	 * The URL goes to whatever app handles ACTION_VIEW; if none does, startActivity throws
	 * ActivityNotFoundException.
	 */
	public static void openURL(String url)
	{
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mInstance.startActivity(intent);
	}
	
	public static void openMarketplace()
	{
		// Builds a store link from this app's package name, using the Amazon appstore scheme or
		// the market scheme according to the build.
		if (mInstance.isAmazon())
		{
			KEActivity.openURL("amzn://apps/android?p=" + mInstance.getPackageName());				
		}
		else
		{
			KEActivity.openURL("market://details?id=" + mInstance.getPackageName());
		}
	}
	
	/**
	 * Same store choice as openMarketplace, but it links to a fixed package id instead of this
	 * app's.
	 */
	public static void openPaidAppMarketplace()
	{
		if (mInstance.isAmazon())
		{
			KEActivity.openURL("amzn://apps/android?p=com.elvevan.littlechomp");				
		}
		else
		{
			KEActivity.openURL("market://details?id=com.elvevan.littlechomp");
		}		
	}
	
	public void showCannotConnectDialog()
	{
	    // showDialog has to run on the UI thread, so the call is posted there; onCreateDialog
	    // builds the dialog the first time it is shown.
	    runOnUiThread(new Runnable()
	    {
			@Override
			public void run()
			{
				showDialog(DIALOG_CANNOT_CONNECT_ID);
			}    	
	    });
	}
    
    public void showBillingNotSupportedDialog()
    {
	    runOnUiThread(new Runnable()
	    {
			@Override
			public void run()
			{
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}    	
	    });
    }
    
	/**
	 * Looks up a string resource by name in this app's package; getIdentifier returns 0 when no
	 * such name exists.
	 */
	private int getStringId(String key)
	{
		Log.i(TAG, "PackageName:" + getPackageName());
    	return getResources().getIdentifier(key, "string", getPackageName());
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	// Ids other than the two dialog constants leave this null, so no dialog is created.
    	Dialog dialog = null;

            switch (id)
            {
            case DIALOG_CANNOT_CONNECT_ID:
                dialog = createDialog(getStringId("cannot_connect_title"), getStringId("cannot_connect_message"));
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createDialog(getStringId("billing_not_supported_title"), getStringId("billing_not_supported_message"));
                break;
            }

        return dialog;
    }    
    
    /**
     * Example: with default locale en_US, "%lang%" becomes "en" and "%region%" becomes "us". A
     * string with neither placeholder is returned unchanged.
     */
    private String replaceLanguageAndRegion(String str)
    {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%"))
        {
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }
    
    private Dialog createDialog(int titleId, int messageId)
    {
        String helpUrl = replaceLanguageAndRegion(getString(getStringId("iap_help_url")));
        final Uri helpUri = Uri.parse(helpUrl);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so it closes only through a button. OK just dismisses
        // it, and the learn-more button opens the localized help URL.
        builder.setTitle(titleId)
        .setIcon(android.R.drawable.stat_sys_warning)
        .setMessage(messageId)
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok, null)
        .setNegativeButton(getStringId("learn_more"), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                startActivity(intent);
            }
        });
        return builder.create();
    }
}
