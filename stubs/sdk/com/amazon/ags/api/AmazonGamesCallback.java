// Stand-in for Amazon GameCircle (sign-in), which no package registry serves.
// It exists so the game's code can compile and run; it talks to no server.

package com.amazon.ags.api;

public interface AmazonGamesCallback {
	void onServiceReady();

	void onServiceNotReady(AmazonGamesStatus reason);
}
