package com.qualetra.fgextension;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.flurry.android.FlurryAgent;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;

/**
 * Singleton that registers the Lua library "fgextension.flurry" with the functions
 * isFrameworkAvailable, init and logEvent.
 */
public class FlurryLuaBinding {

    private static FlurryLuaBinding m_instance = null;

    /**
     * The instance is created lazily on first call and shared after that.
     */
    public static FlurryLuaBinding getInstance() {
     	if ( m_instance == null ) {
       		m_instance = new FlurryLuaBinding();
		}

		return m_instance;
	}

    public void setCoronaActivity(CoronaActivity coronaActivity){
    }

    public void initLuaBinding (CoronaRuntime runtime) {
    	LuaState L = runtime.getLuaState();
		
		NamedJavaFunction [] luaFunctions = new NamedJavaFunction []
		{
			new LuaIsFlurryFrameworkAvailable(),
			new LuaInitFlurry(),
			new LuaLogFlurryEvent()
		};
		
		String libName = "fgextension.flurry";
				
		L.register(libName, luaFunctions);

		// Remove the library from the stack, since it's in the global namespace.
		L.pop(1);
	}
	
	/** 
	 * isFrameworkAvailable() Lua function
	 */
	public class LuaIsFlurryFrameworkAvailable implements NamedJavaFunction {

		@Override
		public String getName() {
			return "isFrameworkAvailable";
		}

		@Override
		public int invoke(LuaState L) {
			try {
				// The class is looked up by name, so a missing Flurry library gives false instead
				// of throwing out of the Lua call.
				Class.forName("com.flurry.android.FlurryAgent");

				//if we got here, then we exist. 
				L.pushBoolean(true);
			}
			catch (ClassNotFoundException e)
			{
				L.pushBoolean(false);
			}
			// Exactly one boolean is pushed on either path, so this always returns one result.
			return 1;
		}
	}
	
	/** 
	 * init(string appId) Lua function
	 */
    public class LuaInitFlurry implements NamedJavaFunction {

        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {

        	// The app id is read from the top of the stack, so the last argument is used. A
        	// non-string makes init do nothing, silently.
        	if (L.isString(-1))
            {
            	final String appId = L.toString(-1);

                CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                // The Flurry calls are posted to the UI thread, so the session starts after init
                // has already returned to Lua.
                coronaActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FlurryAgent.setLogEnabled(true);

                        // The activity is looked up again when the Runnable runs, not when init
                        // was called.
                        FlurryAgent.onStartSession(CoronaEnvironment.getCoronaActivity(), appId);

                        Log.d("FLURRY", "init flurry with appId " + appId);
                        Log.d("FLURRY", "version: " + FlurryAgent.getAgentVersion());
                    }
                });
            }
                
            // All of the work is done.  Fall through with 0 results.
            return 0;			
        }
    }

    /**
     * logEvent(string eventName, table params) Lua function
     */
    @SuppressWarnings("rawtypes")
    public class LuaLogFlurryEvent implements NamedJavaFunction {

        @Override
        public String getName() {
            return "logEvent";
        }

        @Override
        public int invoke(LuaState L) {

            // First argument is  name of the event as String
            if (L.isString(-2) && L.isTable(-1))
            {
                String eventName = L.toString(-2);

                HashMap<String, String> keyValuePairs = new HashMap<String, String>();

                // Iterate over the parameter table
                L.pushNil(); /* lua -1=nil, -2=paramTable */
                // The table sits at -2 under the nil start key. Each pass pushes a key and a
                // value, and the value is popped so the key drives the next step.
                while ( L.next(-2) )
                {
                    // The key is read from a copy, as toString turns a number key into a string
                    // in place, which next could no longer find.
                    L.pushValue(-2);
                    String key = L.toString(-1);
                    L.pop(1);
                    String value = L.toString(-1);

                    // Lua table keys are unique, so no entry is overwritten unless a number key
                    // and a string key read the same (1 and "1"). The HashMap does not keep Lua
                    // iteration order.
                    keyValuePairs.put(key, value);

                    /* lua -1=value, -2=key, -3=paramTable */
                    L.pop(1); /* lua -1=key, -2=paramTable */
                    /* use key to get the next value */
                }
                /* lua has exited loop with the lua stack unchanged */

                FlurryAgent.logEvent(eventName, keyValuePairs);

            }

            // All of the work is done.  Fall through with 0 results.
            return 0;			
        }
    }
}
