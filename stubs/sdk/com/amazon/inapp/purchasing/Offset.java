// Stand-in for Amazon's in-app purchasing SDK (billing), which no package registry serves.
// It exists so the game's code can compile and run; it talks to no server.

package com.amazon.inapp.purchasing;

public enum Offset {
	BEGINNING
}
