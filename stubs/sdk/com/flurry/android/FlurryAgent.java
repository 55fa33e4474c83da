// Stand-in for Flurry (an analytics server; not served by any registry in the form the game
// calls), used so the game's code can run. It talks to no server.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Keeps the open session's events in memory; events outside a session are dropped. */
public final class FlurryAgent
{
	private static String sessionApiKey;
	private static final List<String> events = new ArrayList<String>();

	private FlurryAgent()
	{
	}

	public static synchronized void onStartSession(Context context, String apiKey)
	{
		sessionApiKey = apiKey;
		events.clear();
	}

	public static synchronized void onEndSession(Context context)
	{
		sessionApiKey = null;
		events.clear();
	}

	public static synchronized void logEvent(String eventName)
	{
		if (sessionApiKey == null) return;
		events.add(eventName);
	}

	public static synchronized void logEvent(String eventName, Map<String, String> parameters)
	{
		if (sessionApiKey == null) return;
		events.add(parameters == null ? eventName : eventName + " " + parameters);
	}

	// Read-back hooks.

	/** The open session's key, or null when none is open. */
	public static synchronized String getSessionApiKey()
	{
		return sessionApiKey;
	}

	public static synchronized List<String> getEvents()
	{
		return new ArrayList<String>(events);
	}
}
