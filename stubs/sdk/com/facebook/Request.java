// Stand-in for the Facebook Android SDK (a sign-in and social service not served by any
// registry in this form), used so the game's code can run; it talks to no server.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * A call to the social service, answered later on the main thread. Only "me" (the signed-in
 * account's name) and photo uploads (kept in a list that tests can read) are understood.
 */
public class Request {
	private static final String PHOTOS_PATH = "me/photos";

	private static final List<Bundle> postedPhotos = new ArrayList<>();

	private final Session session;
	private final String graphPath;
	private final Bundle parameters = new Bundle();
	private Callback callback;
	private File image;

	/** Told the answer to the request. */
	public interface Callback {
		void onCompleted(Response response);
	}

	public Request(Session session, String graphPath) {
		this.session = session;
		this.graphPath = graphPath;
	}

	public static Request newUploadPhotoRequest(Session session, File image, Callback callback) throws FileNotFoundException {
		if (!image.exists()) {
			throw new FileNotFoundException(image.getAbsolutePath());
		}
		Request request = new Request(session, PHOTOS_PATH);
		request.image = image;
		request.setCallback(callback);
		return request;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(() -> {
			Response response = answer();
			if (callback != null) {
				callback.onCompleted(response);
			}
		});
	}

	/** Test hook: the photos posted so far, in order, each with "picture" and "message". */
	public static List<Bundle> getPostedPhotos() {
		return new ArrayList<>(postedPhotos);
	}

	/** Test hook: forgets the photos posted so far. */
	public static void clearPostedPhotos() {
		postedPhotos.clear();
	}

	private Response answer() {
		boolean open = session != null && session.isOpened();
		if ("me".equals(graphPath)) {
			String account = Session.signedInAccount();
			if (!open || account == null) {
				return new Response(new FacebookRequestError("not signed in"));
			}
			return new Response(name -> "name".equals(name) ? account : null);
		}
		if (image != null && PHOTOS_PATH.equals(graphPath)) {
			if (!open || !session.getPermissions().contains("publish_stream")) {
				return new Response(new FacebookRequestError("no permission to publish"));
			}
			Bundle posted = new Bundle();
			posted.putString("picture", image.getAbsolutePath());
			posted.putString("message", parameters.getString("message"));
			postedPhotos.add(posted);
			return new Response(name -> null);
		}
		return new Response(new FacebookRequestError("unknown graph path: " + graphPath));
	}
}
