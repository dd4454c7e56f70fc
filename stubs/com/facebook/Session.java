// Stand-in for the Facebook SDK 3 (outside code, not served): Session, the sign-in session. A
// plain sign-in stand-in: openForRead and openForPublish start the login screen (LoginActivity)
// for a result, and the token and expiry it hands back open the session; a cancel closes it. Each
// state change calls the session's StatusCallback.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Session {

	private static final String TAG = "Facebook";

	private static Session activeSession;

	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	/**
	 * One callback is kept, and each open or openActiveSessionWithAccessToken replaces it; the SDK
	 * keeps a list of callbacks, so an earlier one would still be called there.
	 */
	private StatusCallback callback;
	private OpenRequest pendingRequest;
	private AccessToken accessToken;

	private Session(Context context, String applicationId) {
		this.applicationId = applicationId;
		Log.d(TAG, "new session for app " + applicationId + " in " + context.getPackageName());
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class Builder {
		private final Context context;
		private String applicationId;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(context, applicationId);
		}
	}

	public static class OpenRequest {
		private final Activity activity;
		private int requestCode;
		private List<String> permissions = new ArrayList<String>();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}

		public OpenRequest setPermissions(String... permissions) {
			this.permissions = new ArrayList<String>(Arrays.asList(permissions));
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken, StatusCallback callback) {
		// The app id stays null here, whereas the SDK's session built from a Context reads it from
		// the manifest's metadata.
		Session session = new Session(context, null);
		setActiveSession(session);
		session.callback = callback;
		Log.d(TAG, "open active session with an existing " + accessToken);
		session.accessToken = accessToken;
		session.changeState(SessionState.OPENED, null);
		return session;
	}

	public void openForRead(OpenRequest openRequest) {
		open(openRequest, "openForRead");
	}

	/** As the SDK, publish authorization needs at least one permission. */
	public void openForPublish(OpenRequest openRequest) {
		if (openRequest.permissions.isEmpty()) {
			throw new FacebookException("Cannot request publish or manage authorization with no permissions.");
		}
		open(openRequest, "openForPublish");
	}

	private void open(OpenRequest openRequest, String how) {
		if (state != SessionState.CREATED) {
			throw new UnsupportedOperationException("Session is already " + state);
		}
		pendingRequest = openRequest;
		callback = openRequest.callback;
		Log.d(TAG, how + " app " + applicationId + " permissions " + openRequest.permissions + " request code " + openRequest.requestCode);
		changeState(SessionState.OPENING, null);

		// The in-app login screen is always started; the SDK may first try the installed Facebook
		// app and fall back to its own web login.
		Intent loginScreen = new Intent(openRequest.activity, LoginActivity.class);
		loginScreen.putExtra(LoginActivity.EXTRA_APP_ID, applicationId);
		loginScreen.putStringArrayListExtra(LoginActivity.EXTRA_PERMISSIONS, new ArrayList<String>(openRequest.permissions));
		openRequest.activity.startActivityForResult(loginScreen, openRequest.requestCode);
	}

	// Takes the login screen's answer; returns false for a result that is not the pending login's.
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		if (pendingRequest == null || requestCode != pendingRequest.requestCode) {
			return false;
		}
		OpenRequest request = pendingRequest;
		pendingRequest = null;

		String token = data != null ? data.getStringExtra(LoginActivity.EXTRA_TOKEN) : null;
		if (resultCode == Activity.RESULT_OK && token != null && !token.isEmpty()) {
			Date expires = new Date(data.getLongExtra(LoginActivity.EXTRA_EXPIRES, 0));
			accessToken = AccessToken.createFromExistingAccessToken(token, expires, new Date(), AccessTokenSource.WEB_VIEW, request.permissions);
			Log.d(TAG, "login screen answered with a token, " + accessToken);
			changeState(SessionState.OPENED, null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			Log.d(TAG, "login screen cancelled");
			changeState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("Log in cancelled."));
		} else {
			Log.d(TAG, "login screen answered " + resultCode + " without a token");
			changeState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Log in gave no access token."));
		}
		return true;
	}

	public void closeAndClearTokenInformation() {
		Log.d(TAG, "close session of app " + applicationId + " and clear its token");
		// Only the token held in memory is dropped; the SDK also clears its cached token and its
		// cookies.
		accessToken = null;
		pendingRequest = null;
		if (!state.isClosed()) {
			changeState(SessionState.CLOSED, null);
		}
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public String getAccessToken() {
		return accessToken != null ? accessToken.getToken() : null;
	}

	public Date getExpirationDate() {
		return accessToken != null ? accessToken.getExpires() : null;
	}

	private void changeState(SessionState newState, Exception exception) {
		state = newState;
		Log.d(TAG, "session state " + newState + (exception != null ? " (" + exception.getMessage() + ")" : ""));
		if (callback != null) {
			// The callback runs at once on the calling thread, even inside open before the login
			// screen starts; the SDK posts state changes through a handler instead.
			callback.call(this, newState, exception);
		}
	}
}
