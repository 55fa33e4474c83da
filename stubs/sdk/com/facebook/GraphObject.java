// Stand-in for the Facebook Android SDK (a sign-in and social service not served by any
// registry in this form), used so the game's code can run; it talks to no server.
package com.facebook;

/** The data part of a successful Response. */
public interface GraphObject {
	Object getProperty(String name);
}
