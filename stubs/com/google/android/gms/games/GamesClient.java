// Stand-in for Google Play services' games client (outside code, not served): only its sign-in, which is
// the plain one of GooglePlayServicesClient (the device's Google account).
package com.google.android.gms.games;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.Arrays;

public final class GamesClient extends GooglePlayServicesClient {
	private GamesClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		super("GamesClient", context, callbacks, failedListener);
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

		public Builder setScopes(String... scopes) {
			Log.d("GooglePlayServices", "GamesClient.Builder.setScopes " + Arrays.toString(scopes));
			return this;
		}

		public GamesClient create() {
			return new GamesClient(m_context, m_callbacks, m_failedListener);
		}
	}
}
