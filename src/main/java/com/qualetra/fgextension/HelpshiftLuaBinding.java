package com.qualetra.fgextension;

import android.app.Activity;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.google.android.gcm.GCMRegistrar;
import com.helpshift.Helpshift;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;

/**
 * Exposes Helpshift to Lua as the fgextension.helpshift table, through the same register-then-pop
 * pattern as the other bindings.
 */
public class HelpshiftLuaBinding
{
    private static HelpshiftLuaBinding m_instance = null;

    /**
     * Returns the singleton instance of this class.
     *
     * @return Returns the singleton instance of this class.
     */
    public static HelpshiftLuaBinding getInstance() {
        if (m_instance == null) {
            m_instance = new HelpshiftLuaBinding();
        }
        return m_instance;
    }

    /**
     * Initializes Lua binding of this class and creates a fgextension.helpshift table that can be accessed by Lua.
     *
     * @param runtime Corona's runtime object. Cannot be null.
     */
    public void initLuaBinding(final CoronaRuntime runtime) {
        final LuaState luaState = runtime.getLuaState();
        luaState.register(
                "fgextension.helpshift",
                new NamedJavaFunction[]
                        {
                                new LuaIsFrameworkAvailable(),
                                new LuaInit(),
                                new LuaSetUserID(),
                                new LuaSetUserName(),
                                new LuaShowFAQ()
                        });
        // Removes the table that register pushed, keeping the Lua stack balanced.
        luaState.pop(1);
    }

    // ********* LUA functions *************
    public class LuaShowFAQ implements NamedJavaFunction
    {
        /**
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "showFAQ";
        }

        /**
         * This method is called when the Lua function is called.
         * <p>
         * Warning! This method is not called on the main UI thread.
         *
         * @param luaState Reference to the Lua state. Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState luaState) {
            // The activity is fetched once here and reused inside the runnable for the token
            // registration.
            final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
            coronaActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Get the GCM registration id of this device
                    final String regId = GCMRegistrar.getRegistrationId(coronaActivity);

                    // Here you are sending the device token to Helpshift
                    Helpshift.registerDeviceToken(coronaActivity.getApplicationContext(), regId);
                    // Shown after the token registration within the same runnable, so the
                    // registration is always attempted first.
                    Helpshift.showFAQs(CoronaEnvironment.getCoronaActivity());
                }
            });

            return 0;
        }
    }

    public class LuaSetUserID implements NamedJavaFunction
    {
        /**
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "setUserID";
        }

        /**
         * This method is called when the Lua function is called.
         *
         * @param luaState Reference to the Lua state. Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState luaState) {
            // checkString raises a Lua error when the last argument is not a string. In that case
            // nothing is posted to the UI thread.
            final String userID = luaState.checkString(-1);

            // Run on the UI thread
            Activity activity = CoronaEnvironment.getCoronaActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Helpshift.setUserIdentifier(userID);
                }
            });

            // Return 0 to indicate that there are no values returned by this function.
            return 0;
        }
    }

    public class LuaSetUserName implements NamedJavaFunction
    {
        /**
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "setUserName";
        }

        /**
         * This method is called when the Lua function is called.
         * <p>
         * Warning! This method is not called on the main UI thread.
         *
         * @param luaState Reference to the Lua state. Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState luaState) {
            final String userName = luaState.checkString(-1);

            // Run on the UI thread
            Activity activity = CoronaEnvironment.getCoronaActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the name is set here. The email argument is always null.
                    Helpshift.setNameAndEmail(userName, null);
                }
            });

            // Return 0 to indicate that there are no values returned by this function.
            return 0;
        }
    }

    public class LuaInit implements NamedJavaFunction
    {
        /**
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "init";
        }

        /**
         * This method is called when the Lua function is called.
         * <p>
         * Warning! This method is not called on the main UI thread.
         *
         * @param luaState Reference to the Lua state. Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState luaState) {
            // The Lua call is init(apiKey, domain, appId). The first argument sits at -3 and the
            // last at -1.
            final String apiKey = luaState.checkString(-3);
            final String domain = luaState.checkString(-2);
            final String appId = luaState.checkString(-1);

            // Run on the UI thread
            Activity activity = CoronaEnvironment.getCoronaActivity();
            // There is no initialized flag here, so every Lua call runs install again.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("enableInAppNotification", true);
                    // Passes the Application rather than the activity, together with the options
                    // map that turns on in-app notifications.
                    Helpshift.install(CoronaEnvironment.getCoronaActivity().getApplication(), apiKey, domain, appId, map);
                }
            });

            // Return 0 to indicate that there are no values returned by this function.
            return 0;
        }
    }

    public class LuaIsFrameworkAvailable implements NamedJavaFunction
    {
        /**
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "isFrameworkAvailable";
        }

        /**
         * This method is called when the Lua function is called.
         *
         * @param luaState Reference to the Lua state. Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState luaState) {

            try {
                // Catches any Exception, so any failure to load the class reports false rather
                // than raising a Lua error.
                Class.forName("com.helpshift.Helpshift");
                luaState.pushBoolean(true);
            } catch (Exception e) {
                luaState.pushBoolean(false);
            }

            // Return 1 to indicate to tell Lua that one return value is waiting on the stack.
            return 1;
        }
    }
}
