/*
 * Exposes Chartboost interstitials to Lua through the fgextension.chartboost module. Setup runs
 * asynchronously: init posts an InitChartboostRunnable to the UI thread, which builds the
 * CoronaChartboostDelegate, passes it to Chartboost.onCreate and only then sets the static
 * m_initialized flag. The ad calls, event-handler registration and onResumed all check that flag
 * first and do nothing while it is false. Calls that run before the runnable finishes are
 * therefore ignored.
 */
package com.qualetra.fgextension;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.chartboost.sdk.Chartboost;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class ChartboostLuaBinding {

	private static ChartboostLuaBinding m_instance = null;
	/**
	 * Becomes true only after onCreate returns without error; it stays false when the SDK classes
	 * are missing.
	 */
	private static boolean m_initialized = false;
	private static String TAG = "ADSDK Chartboost";
	/**
	 * Assigned just before m_initialized is set, so it is non-null whenever the flag is true.
	 */
	private CoronaChartboostDelegate delegate;

	public ChartboostLuaBinding() {
		delegate = null;
	}

	public static ChartboostLuaBinding getInstance() {
		if (m_instance == null) {
			m_instance = new ChartboostLuaBinding();
		}
		return m_instance;
	}

	/**
	 * Restarts the Chartboost session on resume, but only once initialization has finished.
	 */
	public void onResumed(CoronaRuntime runtime) {
		Chartboost cb;
		if (m_initialized) {
			cb = Chartboost.sharedChartboost();
			cb.startSession();
		}
	}

	public void initLuaBinding(CoronaRuntime runtime) {
		LuaState L = runtime.getLuaState();
		NamedJavaFunction luaFuncList[] = {
				new LuaIsChartboostFrameworkAvailable(),
				new LuaInitChartboost(), new LuaRegisterChartboostEventHandler(),
				new LuaShowChartboostInterstitial(),
				new LuaCacheChartboostInterstitial(),
				new LuaHasCachedChartboostInterstitial() };
		L.register("fgextension.chartboost", luaFuncList);
		L.pop(1);
	}

	public class LuaHasCachedChartboostInterstitial implements NamedJavaFunction {

		LuaHasCachedChartboostInterstitial() {
			super();
		}

		public String getName() {
			return "hasCachedInterstitial";
		}

		/**
		 * Before setup finishes this returns no value, so Lua sees nil rather than false. A string
		 * argument selects a named location; otherwise the no-argument SDK call is used.
		 */
		public int invoke(LuaState L) {
			Chartboost cb;
			String location;
			boolean hasCached = false;

			if (!m_initialized) {
				return 0;
			}

			cb = Chartboost.sharedChartboost();

			if (L.isString(-1)) {
				location = L.toString(-1);
				hasCached = cb.hasCachedInterstitial(location);
			} else {
				hasCached = cb.hasCachedInterstitial();
			}

			L.pushBoolean(hasCached);

			return 1;
		}
	}

	public class LuaCacheChartboostInterstitial implements NamedJavaFunction {

		LuaCacheChartboostInterstitial() {
			super();
		}

		public String getName() {
			return "cacheInterstitial";
		}

		/**
		 * Same location rule as hasCachedInterstitial; SDK errors are logged and nothing is
		 * returned to Lua.
		 */
		public int invoke(LuaState L) {
			Chartboost cb;
			String location;

			if (!m_initialized) {
				return 0;
			}

			cb = Chartboost.sharedChartboost();

			if (L.isString(-1)) {
				location = L.toString(-1);
				try {
					cb.cacheInterstitial(location);
				} catch (Exception e) {
					Log.d(TAG, "Error cacheInterstitial(param): " + e.getMessage());
					e.printStackTrace();
				}
			} else {
				try {
					cb.cacheInterstitial();
				} catch (Exception e) {
					Log.d(TAG, "Error cacheInterstitial: " + e.getMessage());
					e.printStackTrace();
				}
			}

			return 0;
		}
	}

	public class LuaShowChartboostInterstitial implements NamedJavaFunction {

		LuaShowChartboostInterstitial() {
			super();
		}

		public String getName() {
			return "showInterstitial";
		}

		/**
		 * Uses the same location rule; a failed show is only logged, with no result for Lua.
		 */
		public int invoke(LuaState L) {
			Chartboost cb;
			String location;

			if (!m_initialized) {
				return 0;
			}

			cb = Chartboost.sharedChartboost();

			if (L.isString(-1)) {
				location = L.toString(-1);
				try {
					cb.showInterstitial(location);
				} catch (Exception e) {
					Log.d(TAG, "Error showInterstitial(param): " + e.getMessage());
					e.printStackTrace();
				}
			} else {
				try {
					cb.showInterstitial();
				} catch (Exception e) {
					Log.d(TAG, "Error showInterstitial: " + e.getMessage());
					e.printStackTrace();
				}
			}

			return 0;
		}
	}

	public class LuaRegisterChartboostEventHandler implements NamedJavaFunction {

		LuaRegisterChartboostEventHandler() {
			super();
		}

		public String getName() {
			return "registerEventHandler";
		}

		/**
		 * The handler table must be the top argument; the delegate receives the Lua state while
		 * the table is still at index -1.
		 */
		public int invoke(LuaState L) {
			if (!L.isTable(-1)) {
				return 0;
			}

			if (!m_initialized) {
				return 0;
			}

			// We need to remember the callback table
			delegate.registerEventHandler(L);

			return 0;
		}
	}

	public class InitChartboostRunnable implements Runnable {
		private String m_appId = null;
		private String m_appSig = null;
		private LuaState m_luaState = null;

		public InitChartboostRunnable(String appId, String appSig,
				LuaState luaState) {
			m_appId = appId;
			m_appSig = appSig;
			m_luaState = luaState;
		}

		@Override
		public void run() {
			Chartboost cb = Chartboost.sharedChartboost();

			try {
				Log.d(TAG, "initializing...");
				delegate = new CoronaChartboostDelegate();
				cb.onCreate(CoronaEnvironment.getCoronaActivity(), m_appId, m_appSig, delegate);
				m_initialized = true;

				Log.d(TAG, "init chartboost with appid " + m_appId);
			} catch (NoClassDefFoundError e) {
				// ChartboostSDK not included?
				Log.d(TAG, "Error chartboost.install: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	public class LuaInitChartboost implements NamedJavaFunction {

		LuaInitChartboost() {
			super();
		}

		public String getName() {
			return "init";
		}

		/**
		 * Expects init(appId, appSignature) with the signature on top; any other arguments return
		 * without starting setup.
		 */
		public int invoke(LuaState L) {
			String appId = null;
			String appSig = null;

			if (L.isString(-1) && L.isString(-2)) {
				Log.d(TAG, "LuaInitChartboost");

				appId = L.toString(-2);
				appSig = L.toString(-1);

				CoronaActivity ca = CoronaEnvironment.getCoronaActivity();
				InitChartboostRunnable initCbRunnable = new InitChartboostRunnable(appId, appSig, L);
				ca.runOnUiThread(initCbRunnable);
			} else {
				return 0;
			}

			return 0;
		}
	}

	public class LuaIsChartboostFrameworkAvailable implements NamedJavaFunction {

		LuaIsChartboostFrameworkAvailable() {
			super();
		}

		@Override
		public int invoke(LuaState L) {

			try {
				Class.forName("com.chartboost.sdk.Chartboost");
				L.pushBoolean(true);

			} catch (ClassNotFoundException e) {
				L.pushBoolean(false);
			}

			return 1;
		}

		@Override
		public String getName() {
			return "isFrameworkAvailable";
		}
	}

}
