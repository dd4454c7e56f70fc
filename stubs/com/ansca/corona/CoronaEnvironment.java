// Stand-in for the Corona engine (the host program): its static access to the application, the
// running CoronaActivity and the runtime listeners.
package com.ansca.corona;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment {
	private static final List<CoronaRuntimeListener> LISTENERS = new ArrayList<CoronaRuntimeListener>();
	private static Application listenersOwner;
	private static CoronaActivity coronaActivity;

	private CoronaEnvironment() {
	}

	/** Listeners belong to the application that added them; a new application starts afresh. */
	public static synchronized void addRuntimeListener(CoronaRuntimeListener listener) {
		Application application = ActivityThread.currentApplication();
		if (application != listenersOwner) {
			LISTENERS.clear();
			listenersOwner = application;
		}
		LISTENERS.add(listener);
	}

	static synchronized List<CoronaRuntimeListener> getRuntimeListeners() {
		if (ActivityThread.currentApplication() != listenersOwner) {
			return new ArrayList<CoronaRuntimeListener>();
		}
		return new ArrayList<CoronaRuntimeListener>(LISTENERS);
	}

	public static Context getApplicationContext() {
		return ActivityThread.currentApplication();
	}

	public static CoronaActivity getCoronaActivity() {
		return coronaActivity;
	}

	static void setCoronaActivity(CoronaActivity activity) {
		coronaActivity = activity;
	}
}
