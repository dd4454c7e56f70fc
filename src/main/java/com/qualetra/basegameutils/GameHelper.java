package com.qualetra.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.GamesClient;
import com.qualetra.fgextension.GoogleCloudSaveLuaBinding;

import java.util.ArrayList;

/**
 * Signs the player in to the Play services clients a game asks for and tells a listener how it went.
 * The clients connect one after another; when a connection fails in a way the user can resolve (e.g. by
 * choosing an account), the resolution is started through the Corona activity and, once the user has
 * done it, the connection is tried again. A cancelled resolution goes to GoogleCloudSaveLuaBinding.
 */
public class GameHelper implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	/** Hears the outcome of a sign-in. */
	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	// Client flags for setup
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;
	public static final int CLIENT_APPSTATE = 4;

	private Activity m_activity;
	private GameHelperListener m_listener = null;
	private GamesClient m_gamesClient = null;
	private AppStateClient m_appStateClient = null;
	// The clients built by setup, in the order they connect
	private ArrayList<GooglePlayServicesClient> m_clients = new ArrayList<GooglePlayServicesClient>();

	private boolean m_debugLog = false;
	private String m_debugTag = "GameHelper";

	// A sign-in is under way (also while the user resolves a failed connection)
	private boolean m_connecting = false;
	// The user signed in and has not signed out, so onStart connects again
	private boolean m_signedInBefore = false;
	private boolean m_signInError = false;

	// The activity the result handler is registered with, if it is
	private CoronaActivity m_resultActivity = null;
	private int m_requestCode = 0;

	private CoronaActivity.OnActivityResultHandler m_resultHandler = new CoronaActivity.OnActivityResultHandler() {
		@Override
		public void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data) {
			debugLog("resolution result " + resultCode + " for request " + requestCode);
			if (resultCode == Activity.RESULT_CANCELED) {
				// The binding unregisters this handler and stops the helper.
				GoogleCloudSaveLuaBinding.getInstance().userCanceledRequest();
				return;
			}
			unregisterFromCoronaActivity(activity);
			if (resultCode == Activity.RESULT_OK) {
				connectNextClient();
			}
			else {
				signInFailed();
			}
		}
	};

	public GameHelper(Activity activity) {
		m_activity = activity;
	}

	public void enableDebugLog(boolean enabled, String tag) {
		m_debugLog = enabled;
		m_debugTag = tag;
	}

	private void debugLog(String message) {
		if (m_debugLog) {
			Log.d(m_debugTag, message);
		}
	}

	/**
	 * Builds the clients named by the flags (CLIENT_GAMES, CLIENT_APPSTATE; Plus is not part of this
	 * build), asking the games client for the given scopes if there are any.
	 */
	public void setup(GameHelperListener listener, int clients, String... scopes) {
		m_listener = listener;
		if ((clients & CLIENT_GAMES) != 0) {
			GamesClient.Builder builder = new GamesClient.Builder(m_activity, this, this);
			if (scopes != null && scopes.length > 0) {
				builder.setScopes(scopes);
			}
			m_gamesClient = builder.create();
			m_clients.add(m_gamesClient);
		}
		if ((clients & CLIENT_PLUS) != 0) {
			Log.w(m_debugTag, "Plus client asked for but not available; not built");
		}
		if ((clients & CLIENT_APPSTATE) != 0) {
			m_appStateClient = new AppStateClient.Builder(m_activity, this, this).create();
			m_clients.add(m_appStateClient);
		}
	}

	public GamesClient getGamesClient() {
		return m_gamesClient;
	}

	public AppStateClient getAppStateClient() {
		return m_appStateClient;
	}

	/** Signed in when every client is connected. */
	public boolean isSignedIn() {
		for (GooglePlayServicesClient client : m_clients) {
			if (!client.isConnected()) {
				return false;
			}
		}
		return !m_clients.isEmpty();
	}

	/** The last sign-in failed. */
	public boolean hasSignInError() {
		return m_signInError;
	}

	public void onStart(Activity activity) {
		m_activity = activity;
		if (m_signedInBefore && !m_connecting) {
			debugLog("onStart: signed in before, connecting again");
			m_connecting = true;
			connectNextClient();
		}
	}

	public void onStop() {
		debugLog("onStop: disconnecting");
		m_connecting = false;
		for (GooglePlayServicesClient client : m_clients) {
			client.disconnect();
		}
	}

	public void beginUserInitiatedSignIn() {
		if (isSignedIn()) {
			debugLog("beginUserInitiatedSignIn: already signed in");
			notifyListener(true);
			return;
		}
		if (m_connecting) {
			debugLog("beginUserInitiatedSignIn: sign-in already under way");
			return;
		}
		debugLog("beginUserInitiatedSignIn: connecting");
		m_signInError = false;
		m_connecting = true;
		connectNextClient();
	}

	/** Connects the first client not yet connected; when all are, the sign-in has succeeded. */
	private void connectNextClient() {
		if (!m_connecting) {
			return;
		}
		for (GooglePlayServicesClient client : m_clients) {
			if (!client.isConnected()) {
				client.connect();
				return;
			}
		}
		debugLog("all clients connected");
		m_connecting = false;
		m_signedInBefore = true;
		notifyListener(true);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		debugLog("onConnected");
		connectNextClient();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		debugLog("onConnectionFailed: " + result);
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (!result.hasResolution() || activity == null) {
			signInFailed();
			return;
		}
		if (m_resultActivity != activity) {
			unregisterFromCoronaActivity(m_resultActivity);
			m_requestCode = activity.registerActivityResultHandler(m_resultHandler);
			m_resultActivity = activity;
		}
		debugLog("starting the resolution, request " + m_requestCode);
		result.startResolutionForResult(activity, m_requestCode);
	}

	public void unregisterFromCoronaActivity(CoronaActivity activity) {
		if (activity != null) {
			activity.unregisterActivityResultHandler(m_resultHandler);
		}
		if (activity == m_resultActivity) {
			m_resultActivity = null;
		}
	}

	private void signInFailed() {
		debugLog("sign-in failed");
		onStop();
		m_signInError = true;
		notifyListener(false);
	}

	private void notifyListener(boolean success) {
		if (m_listener == null) {
			return;
		}
		if (success) {
			m_listener.onSignInSucceeded();
		}
		else {
			m_listener.onSignInFailed();
		}
	}

	/** Signs the connected clients out and disconnects them; onStart will not connect again. */
	public void signOut() {
		debugLog("signOut");
		m_signedInBefore = false;
		for (GooglePlayServicesClient client : m_clients) {
			if (client.isConnected()) {
				client.signOut();
			}
		}
		onStop();
	}
}
