// Stand-in for Google Play services' app state client (outside code, not served): cloud save in up to
// getMaxNumKeys() keys of bytes. The "cloud" is the app's own private storage (SharedPreferences
// "appstate": data.N and version.N), so a later run loads what an earlier one saved; seen.N is the
// version this device last loaded or wrote. A write based on an older version than the cloud's is a
// conflict, which the caller settles with resolveState(version of the cloud, data).
package com.google.android.gms.appstate;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;

public final class AppStateClient extends GooglePlayServicesClient {
	public static final int STATUS_OK = 0;
	public static final int STATUS_STATE_KEY_NOT_FOUND = 2002;
	public static final int STATUS_STATE_KEY_LIMIT_EXCEEDED = 2003;

	private static final int MAX_NUM_KEYS = 4;

	private final SharedPreferences m_store;

	private AppStateClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		super("AppStateClient", context, callbacks, failedListener);
		m_store = context.getSharedPreferences("appstate", Context.MODE_PRIVATE);
	}

	public static final class Builder {
		private final Context m_context;
		private final ConnectionCallbacks m_callbacks;
		private final OnConnectionFailedListener m_failedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			m_context = context;
			m_callbacks = callbacks;
			m_failedListener = failedListener;
		}

		public AppStateClient create() {
			return new AppStateClient(m_context, m_callbacks, m_failedListener);
		}
	}

	public int getMaxNumKeys() {
		return MAX_NUM_KEYS;
	}

	public void loadState(final OnStateLoadedListener listener, final int stateKey) {
		Log.d(TAG, "AppStateClient.loadState " + stateKey);
		checkConnected();
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				String version = m_store.getString("version." + stateKey, null);
				if (stateKey < 0 || stateKey >= MAX_NUM_KEYS) {
					listener.onStateLoaded(STATUS_STATE_KEY_LIMIT_EXCEEDED, stateKey, null);
				} else if (version == null) {
					listener.onStateLoaded(STATUS_STATE_KEY_NOT_FOUND, stateKey, null);
				} else {
					m_store.edit().putString("seen." + stateKey, version).apply();
					listener.onStateLoaded(STATUS_OK, stateKey, data(stateKey));
				}
			}
		});
	}

	public void updateStateImmediate(OnStateLoadedListener listener, int stateKey, byte[] data) {
		Log.d(TAG, "AppStateClient.updateStateImmediate " + stateKey + ", " + data.length + " bytes");
		write(listener, stateKey, null, data);
	}

	public void resolveState(OnStateLoadedListener listener, int stateKey, String resolvedVersion, byte[] resolvedData) {
		Log.d(TAG, "AppStateClient.resolveState " + stateKey + " version " + resolvedVersion + ", "
				+ resolvedData.length + " bytes");
		write(listener, stateKey, resolvedVersion, resolvedData);
	}

	/** Writes data based on baseVersion (null: the version this device saw last), or answers a conflict. */
	private void write(final OnStateLoadedListener listener, final int stateKey, final String baseVersion,
			final byte[] data) {
		checkConnected();
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				if (stateKey < 0 || stateKey >= MAX_NUM_KEYS) {
					listener.onStateLoaded(STATUS_STATE_KEY_LIMIT_EXCEEDED, stateKey, null);
					return;
				}
				String cloudVersion = m_store.getString("version." + stateKey, null);
				String base = baseVersion != null ? baseVersion : m_store.getString("seen." + stateKey, null);
				if (cloudVersion != null && !cloudVersion.equals(base)) {
					Log.d(TAG, "AppStateClient conflict on " + stateKey + ": cloud version " + cloudVersion);
					listener.onStateConflict(stateKey, cloudVersion, data, data(stateKey));
					return;
				}
				String version = String.valueOf(cloudVersion == null ? 1 : Long.parseLong(cloudVersion) + 1);
				m_store.edit().putString("data." + stateKey, Base64.encodeToString(data, Base64.NO_WRAP))
						.putString("version." + stateKey, version).putString("seen." + stateKey, version).apply();
				listener.onStateLoaded(STATUS_OK, stateKey, data);
			}
		});
	}

	private byte[] data(int stateKey) {
		return Base64.decode(m_store.getString("data." + stateKey, ""), Base64.NO_WRAP);
	}
}
