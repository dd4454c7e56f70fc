/*
 * Forwards AppsFlyer tracking calls from Lua through the fgextension.appsflyer module. Each
 * tracking function checks its arguments on the calling thread, then posts a runnable to the UI
 * thread that makes the SDK calls and only logs their exceptions. Initialization sets the user id
 * and key before the first tracking call. A separate probe tells Lua whether the SDK class can be
 * loaded. No tracking function returns a value to Lua.
 */
package com.qualetra.fgextension;

import android.content.Context;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.appsflyer.AppsFlyerLib;
import com.qualetra.helper.StringPeek;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class AppsflyerBinding {

	private static AppsflyerBinding m_instance = null;
	private static String TAG = "ADSDK AppsFlyer";

	public static AppsflyerBinding getInstance() {
		if (m_instance == null) {
			m_instance = new AppsflyerBinding();
		}
		return m_instance;
	}

	public void initLuaBinding(CoronaRuntime runtime) {
		LuaState L = runtime.getLuaState();
		NamedJavaFunction luaFuncList[] = { new LuaIsFrameworkAvailable(),
				new LuaInit(), new LuaTrack(), new LuaTrackPurchase() };
		L.register("fgextension.appsflyer", luaFuncList);
		L.pop(1);
	}

	/**
	 * Looked up from the current Corona activity each time, so an activity must exist when the
	 * posted runnable runs.
	 */
	private Context getApplicationContext() {
		return CoronaEnvironment.getCoronaActivity().getApplicationContext();
	}

	public class LuaTrackPurchase implements NamedJavaFunction {

		LuaTrackPurchase() {
		}

		public String getName() {
			return "purchase";
		}

		/**
		 * Expects purchase(currency, amount) with the amount on top. The amount goes out as text,
		 * so 4.99 becomes "4.99" and 5 becomes "5.0"; the currency code is set just before the
		 * event.
		 */
		public int invoke(LuaState L) {
			if (L.isNumber(-1) && L.isString(-2)) {

				final double amount = L.toNumber(-1);
				final String currency = L.toString(-2);

				CoronaActivity ca = CoronaEnvironment.getCoronaActivity();
				ca.runOnUiThread(new Runnable() {
					public void run() {
						try {
							AppsFlyerLib.setCurrencyCode(currency);
							AppsFlyerLib.sendTrackingWithEvent(
									getApplicationContext(), "purchase",
									Double.toString(amount));
							Log.d(TAG, "AppsFlyer tracked purchase amount, currency: "
									+ amount + ", " + currency);
						} catch (Exception e) {
							Log.d(TAG, e.getMessage());
						}
					}
				});

			} else {
				Log.d(TAG, "AppsFlyer could not track purchase. Wrong or missing params");
			}

			return 0;
		}
	}
	
	public class LuaTrack implements NamedJavaFunction {

		LuaTrack() {
		}

		public String getName() {
			return "track";
		}

		public int invoke(LuaState L) {
			if (L.isString(-1)) {

				final String event = L.toString(-1);

				CoronaActivity ca = CoronaEnvironment.getCoronaActivity();
				ca.runOnUiThread(new Runnable() {
					public void run() {
						try {
							// Plain events carry an empty string as their value.
							AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(),
									event, "");
							Log.d(TAG, "AppsFlyer tracked event: " + event);
						} catch (Exception e) {
							Log.d(TAG, e.getMessage());
						}
					}
				});

			} else {
				Log.d(TAG, "AppsFlyer could not track. Wrong or missing params");
			}

			return 0;
		}
	}

	public class LuaInit implements NamedJavaFunction {

		LuaInit() {
		}

		public String getName() {
			return "init";
		}

		/**
		 * The user id comes from index -3 and the key from -2, so the Lua call passes a third
		 * argument after the key that is not read here.
		 */
		public int invoke(LuaState L) {
			if (L.isString(-2) && L.isString(-3)) {

				final String userID = L.toString(-3);
				final String key = L.toString(-2);

				CoronaActivity ca = CoronaEnvironment.getCoronaActivity();
				ca.runOnUiThread(new Runnable() {
					public void run() {
						try {
							Log.d(TAG,
									"Init AppsFlyer with userid: "
											+ StringPeek.showOnlyXFirstChars(
													userID, 5));
							// User id and key are set before sendTracking, in this order, inside
							// the same runnable.
							AppsFlyerLib.setAppUserId(userID);
							AppsFlyerLib.setAppsFlyerKey(key);
							AppsFlyerLib.sendTracking(getApplicationContext());
						} catch (Exception e) {
							Log.d(TAG, e.getMessage());
						}
					}
				});

			} else {
				Log.d(TAG, "AppsFlyer could not be initialized. Wrong or missing params");
			}

			return 0;
		}
	}

	public class LuaIsFrameworkAvailable implements NamedJavaFunction {

		LuaIsFrameworkAvailable() {
			super();
		}

		/**
		 * Probes for the SDK class by name, so the result shows whether the AppsFlyer library is
		 * packaged; one boolean is always returned.
		 */
		@Override
		public int invoke(LuaState L) {

			try {
				Class.forName("com.appsflyer.AppsFlyerLib");
				Log.d(TAG, "AppsFlyer available");
				L.pushBoolean(true);

			} catch (ClassNotFoundException e) {
				Log.d(TAG, "AppsFlyer unavailable");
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
