package com.qualetra.fgextension;

import android.content.Context;
import android.util.Log;

import com.ansca.corona.CoronaRuntime;
import com.flurry.android.FlurryAgent;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Single lazily created instance, registered with FGExtension.
 */
public class CrashReporting {
	private static final String TAG = "CrashReporting";
	private static CrashReporting m_instance = null;

	public static CrashReporting getInstance() {
		if (m_instance == null) {
			m_instance = new CrashReporting();
		}
		return m_instance;
	}

	public void onCreate() {
		Log.d(TAG, "onCreate()");
	}

	/**
	 * Only logs whether a context was given; the context is not kept.
	 */
	public void initWithApplicationContext(Context context) {
		Log.d(TAG, "initWithApplicationContext()");
		Log.d(TAG, "trying to load application context for crashreporting system init");
		try {
			if (context == null) {
				Log.d(TAG, "init crashreporting system failed");
				Log.d(TAG,
						"loading android context failed (is null) in method onCreate() ");
			} else {
				Log.d(TAG, "successfully loaded application context");
			}
		} catch (Exception ex) {
			Log.d(TAG, "init failed with exception: ");
			Log.d(TAG, ex.getMessage());
		}
	}

	public void initLuaBinding(CoronaRuntime runtime) {
		Log.d(TAG, "initLuaBinding()");
		// Registers the Lua module "fgextension.crashreporting" with reportCrash and init.
		// register leaves the module table on the stack, hence the pop afterwards.
		LuaState L = runtime.getLuaState();
		// Register the Lua module

		L.register("fgextension.crashreporting", new NamedJavaFunction[] {
				new LuaReportCrash(), new LuaInit() });

		// Clean up.
		L.pop(1);
	}

	// ###############################################################################
	// ######################### lua functions
	// ##################################
	// ###############################################################################

	public class LuaReportCrash implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua
		 * script.
		 * 
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "reportCrash";
		}

		/**
		 * This method is called when the Lua function is called.
		 * 
		 * @param L
		 *            Reference to the Lua state. Needed to retrieve the Lua
		 *            function's parameters and to return values back to Lua.
		 * 
		 * @return Returns the number of values to be returned by the Lua
		 *         function.
		 */
		@Override
		public int invoke(LuaState L) {

			Log.d(TAG, "invoke(): reportCrash");
			// Expects message and stacktrace as the last two arguments, with stacktrace on top.
			// Anything else is only logged.
			if (L.isString(-1) && L.isString(-2)) {
				String message = L.toString(-2);
				String stacktrace = L.toString(-1);
				
				// If the message holds a traceback, it is reported as the stacktrace with message
				// "unknown". The original stacktrace argument is then dropped.
				if (message.contains("stack traceback")){
					Log.d(TAG, "CRASHREPORTING Lua mixed up stacktrace and error message, reporting error with id : " + "unknown");
					
					stacktrace = message;
					message = "unknown";
				}
				
				
				Log.d(TAG, "CRASHREPORTING Android module reporting crash with: ");
				Log.d(TAG, "CRASHREPORTING message: " + message);
				Log.d(TAG, "CRASHREPORTING stacktrace: " + stacktrace);
				// Sent to Flurry under the error class "LuaException".
				FlurryAgent.onError(message, stacktrace, "LuaException");
			} else {
				Log.d(TAG,
						"CRASHREPORTING ERROR: cant report crash, lua arguments are no strings");
			}

			return 0;
		}
	}

	public class LuaInit implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua
		 * script.
		 * 
		 * 
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "init";
		}

		/**
		 * This method is called when the Lua function is called.
		 * 
		 * @param L
		 *            Reference to the Lua state. Needed to retrieve the Lua
		 *            function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua
		 *         function.
		 */
		@Override
		public int invoke(LuaState L) {

			Log.d(TAG, "init()");

			// Returns no values to Lua.
			return 0;
		}
	}

}
