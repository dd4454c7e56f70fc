// Stand-in for Google Play services' client connection (outside code, not served): what the games and
// app state clients share. Sign-in is plain: connect succeeds as the device's Google account; with no
// such account on the device it fails with SIGN_IN_REQUIRED, resolved by the system's add-account
// screen. Callbacks come on the main looper, as from the service.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

public abstract class GooglePlayServicesClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	protected static final String TAG = "GooglePlayServices";
	private static final String ACCOUNT_TYPE = "com.google";

	protected final Context m_context;
	protected final Handler m_handler = new Handler(Looper.getMainLooper());
	private final String m_name;
	private final ConnectionCallbacks m_callbacks;
	private final OnConnectionFailedListener m_failedListener;
	private boolean m_connecting = false;
	private String m_accountName = null;

	protected GooglePlayServicesClient(String name, Context context, ConnectionCallbacks callbacks,
			OnConnectionFailedListener failedListener) {
		m_name = name;
		m_context = context;
		m_callbacks = callbacks;
		m_failedListener = failedListener;
	}

	public void connect() {
		Log.d(TAG, m_name + ".connect");
		if (m_connecting || isConnected()) {
			return;
		}
		m_connecting = true;
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				if (!m_connecting) {
					return; // disconnected meanwhile
				}
				m_connecting = false;
				Account[] accounts = AccountManager.get(m_context).getAccountsByType(ACCOUNT_TYPE);
				if (accounts.length > 0) {
					m_accountName = accounts[0].name;
					Log.d(TAG, m_name + " connected as " + m_accountName);
					m_callbacks.onConnected(null);
				} else {
					Log.d(TAG, m_name + ": no Google account on the device, sign-in required");
					Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT)
							.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { ACCOUNT_TYPE });
					m_failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, addAccount));
				}
			}
		});
	}

	public void disconnect() {
		Log.d(TAG, m_name + ".disconnect");
		m_connecting = false;
		m_accountName = null;
	}

	public boolean isConnected() {
		return m_accountName != null;
	}

	public boolean isConnecting() {
		return m_connecting;
	}

	/** Signs the account out of this client; the client stays connected until disconnect. */
	public void signOut() {
		Log.d(TAG, m_name + ".signOut " + m_accountName);
		checkConnected();
	}

	protected void checkConnected() {
		if (!isConnected()) {
			throw new IllegalStateException(m_name + " is not connected");
		}
	}
}
