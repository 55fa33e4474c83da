// Stand-in for the Facebook Android SDK (a sign-in and social service not served by any
// registry in this form), used so the game's code can run; it talks to no server.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A sign-in session. Opening succeeds when an account has been signed in on this device with
 * signIn; every state change is reported to the callbacks later, on the main thread.
 */
public class Session {
	private static final String KEY_APPLICATION_ID = "com.facebook.Session.applicationId";
	private static final String KEY_STATE = "com.facebook.Session.state";
	private static final String KEY_PERMISSIONS = "com.facebook.Session.permissions";

	private static String signedInAccount;
	private static Session activeSession;

	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<>();
	private final List<StatusCallback> callbacks = new ArrayList<>();

	/** Told about every state change. */
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private String applicationId;

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static class OpenRequest {
		private List<String> permissions = new ArrayList<>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions == null ? new ArrayList<>() : new ArrayList<>(permissions);
			return this;
		}
	}

	public static class ReauthorizeRequest {
		private final List<String> permissions;

		public ReauthorizeRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions == null ? new ArrayList<>() : new ArrayList<>(permissions);
		}
	}

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	/** Test hook: the account signed in on this device, or null to sign it out. */
	public static void signIn(String accountName) {
		signedInAccount = accountName;
	}

	static String signedInAccount() {
		return signedInAccount;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public List<String> getPermissions() {
		return new ArrayList<>(permissions);
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void openForPublish(OpenRequest request) {
		List<String> requested = new ArrayList<>(request.permissions);
		setState(SessionState.OPENING, null);
		new Handler(Looper.getMainLooper()).post(() -> {
			// A close() while opening wins over the login's answer.
			if (state != SessionState.OPENING) {
				return;
			}
			if (signedInAccount != null) {
				permissions.clear();
				addPermissions(requested);
				setState(SessionState.OPENED, null);
			} else {
				setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("no account signed in on this device"));
			}
		});
	}

	public void reauthorizeForPublish(ReauthorizeRequest request) {
		addPermissions(request.permissions);
		setState(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	public void close() {
		setState(SessionState.CLOSED, null);
	}

	/** Nothing is waiting on another activity here. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static void saveSession(Session session, Bundle bundle) {
		bundle.putString(KEY_APPLICATION_ID, session.applicationId);
		bundle.putString(KEY_STATE, session.state.name());
		bundle.putStringArrayList(KEY_PERMISSIONS, new ArrayList<>(session.permissions));
	}

	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		if (bundle == null || bundle.getString(KEY_STATE) == null) {
			return null;
		}
		Session session = new Session(bundle.getString(KEY_APPLICATION_ID));
		session.state = SessionState.valueOf(bundle.getString(KEY_STATE));
		List<String> saved = bundle.getStringArrayList(KEY_PERMISSIONS);
		if (saved != null) {
			session.addPermissions(saved);
		}
		session.addCallback(callback);
		return session;
	}

	private void addPermissions(List<String> more) {
		for (String permission : more) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
	}

	/** Sets the state now and tells the callbacks later, on the main thread, in order. */
	private void setState(SessionState newState, Exception exception) {
		state = newState;
		new Handler(Looper.getMainLooper()).post(() -> {
			for (StatusCallback callback : new ArrayList<>(callbacks)) {
				callback.call(this, newState, exception);
			}
		});
	}
}
