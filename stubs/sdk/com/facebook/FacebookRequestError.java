// Stand-in for the Facebook Android SDK (a sign-in and social service not served by any
// registry in this form), used so the game's code can run; it talks to no server.
package com.facebook;

/** The error part of a failed Response. */
public class FacebookRequestError {
	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return "FacebookRequestError: " + errorMessage;
	}
}
