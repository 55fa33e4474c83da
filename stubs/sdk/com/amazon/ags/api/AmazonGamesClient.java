// Stand-in for Amazon GameCircle (sign-in), which no package registry serves.
// It exists so the game's code can compile and run; it talks to no server.

package com.amazon.ags.api;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumSet;

/**
 * Answers initialize later, on the main thread: not ready (CANNOT_BIND), as on a device without
 * GameCircle, unless a test has signed a player in, in which case the service is ready.
 */
public class AmazonGamesClient implements AmazonGames {
	private static String playerName;

	private AmazonGamesClient() {
	}

	public static synchronized AmazonGamesClient initialize(Application application, final AmazonGamesCallback callback,
			EnumSet<AmazonGamesFeature> features) {
		final boolean signedIn = playerName != null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback == null) {
					return;
				}
				if (signedIn) {
					callback.onServiceReady();
				} else {
					callback.onServiceNotReady(AmazonGamesStatus.CANNOT_BIND);
				}
			}
		});
		return new AmazonGamesClient();
	}

	@Override
	public void initializeJni() {
	}

	/** Test hook: signs a player in; null means no player is signed in. */
	public static synchronized void signIn(String newPlayerName) {
		playerName = newPlayerName;
	}
}
