// Stand-in for the Flurry analytics SDK (outside code, not served): logs the session, events and
// errors it is given; nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {
	private static final String TAG = "Flurry";
	/** The version of this stand-in. */
	private static final int AGENT_VERSION = 1;
	private static boolean sLogEnabled;
	private static String sApiKey;

	private FlurryAgent() {
	}

	public static synchronized void setLogEnabled(boolean enabled) {
		sLogEnabled = enabled;
		Log.d(TAG, "setLogEnabled " + enabled);
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		sApiKey = apiKey;
		Log.d(TAG, "onStartSession " + apiKey + " (log " + (sLogEnabled ? "on" : "off") + ")");
	}

	public static int getAgentVersion() {
		return AGENT_VERSION;
	}

	public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
		// Sorted so the log line reads the same whatever the map's order.
		Log.d(TAG, "logEvent " + eventId + " " + (parameters == null ? "{}" : new TreeMap<String, String>(parameters))
				+ " session " + sApiKey);
	}

	public static synchronized void onError(String errorId, String message, String errorClass) {
		Log.d(TAG, "onError " + errorClass + " id: " + errorId + " message: " + message + " session " + sApiKey);
	}
}
