// Stand-in for the Facebook Android SDK (a sign-in and social service not served by any
// registry in this form), used so the game's code can run; it talks to no server.
package com.facebook;

/** The answer to a Request: either a GraphObject or an error. */
public class Response {
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(GraphObject graphObject) {
		this.graphObject = graphObject;
		this.error = null;
	}

	Response(FacebookRequestError error) {
		this.graphObject = null;
		this.error = error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}

	@Override
	public String toString() {
		if (error != null) {
			return "Response{error: " + error.getErrorMessage() + "}";
		}
		return "Response{success}";
	}
}
