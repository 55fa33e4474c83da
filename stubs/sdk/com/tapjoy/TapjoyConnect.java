// Stand-in for Tapjoy's SDK (an ad service; not served by any registry in the form the game
// calls), used so the game's code can run. It talks to no server.
package com.tapjoy;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** One connection per app; completed actions are only kept here. */
public class TapjoyConnect
{
	private static TapjoyConnect instance;

	private final String appId;
	private final String secretKey;
	private final List<String> completedActions = new ArrayList<String>();

	private TapjoyConnect(String appId, String secretKey)
	{
		this.appId = appId;
		this.secretKey = secretKey;
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey)
	{
		instance = new TapjoyConnect(appId, secretKey);
	}

	/** Null before any request. */
	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return instance;
	}

	public void actionComplete(String actionId)
	{
		completedActions.add(actionId);
	}

	// Read-back hooks.

	public String getAppId()
	{
		return appId;
	}

	public String getSecretKey()
	{
		return secretKey;
	}

	public List<String> getCompletedActions()
	{
		return new ArrayList<String>(completedActions);
	}
}
