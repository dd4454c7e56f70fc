package com.qualetra.fgextension;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.qualetra.helper.StringPeek;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;

/**
 * Exposes the tracker to Lua as the fgextension.hasoffers table. The tracker and the init flag are
 * static, so every instance shares them.
 */
public class HasoffersLuaBinding {
    private static HasoffersLuaBinding m_instance = null;
    private static String TAG = "ADSDK HasOffers";

    private static boolean m_initialized = false;

    private static MobileAppTracker m_appTracker;

    /**
     * Returns the singleton instance of this class.
     *
     * @return Returns the singleton instance of this class.
     */
    public static HasoffersLuaBinding getInstance() {
        if (m_instance == null) {
            m_instance = new HasoffersLuaBinding();
        }
        return m_instance;
    }

    /**
     * Initializes Lua binding of this class and creates a fgextension.hasoffers table that can be accessed by Lua.
     *
     * @param runtime Corona's runtime object. Cannot be null.
     */
    public void initLuaBinding(final CoronaRuntime runtime) {
        final LuaState luaState = runtime.getLuaState();
        // Registers the four functions under the global name and leaves that table on the Lua
        // stack.
        luaState.register(
                "fgextension.hasoffers",
                new NamedJavaFunction[]
                        {
                                new LuaIsFrameworkAvailable(),
                                new LuaInit(),
                                new LuaMATTrack(),
                                new LuaMATTrackPurchase()
                        });
        // Pops the table that register left behind, so the stack is back to its height before the
        // call.
        luaState.pop(1);
    }

    // ********* LUA functions *************

    public class LuaMATTrackPurchase implements NamedJavaFunction {
        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "matpurchase";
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
            // Lua calls matpurchase(currency, amount). The last argument (-1) must be the number
            // and the one before it (-2) the string. Otherwise nothing is queued.
            if ((luaState.isNumber(-1)) && (luaState.isString(-2))){
                // Both values are copied into finals here because the runnable runs later on the
                // UI thread, after this call has returned and the Lua stack has moved on.
                final double amount = luaState.toNumber(-1);
                final String currency = luaState.toString(-2);

                // Run on the UI thread
                Activity activity = CoronaEnvironment.getCoronaActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The tracker is checked inside the runnable rather than before
                            // posting. A purchase sent before init's UI-thread work has run is
                            // therefore only logged, not measured.
                            if (null != m_appTracker) {
                                m_appTracker.measureAction("purchase", amount, currency);
                                Log.d(TAG, "Hasoffers tracked purchase amount, currency: " + amount + ", " + currency);
                            } else
                            {
                                Log.d(TAG, "Hasoffers could not track purchase. Not initialized");
                            }

                        } catch (Exception ex) {
                            Log.d(TAG, ex.getMessage());
                        }
                    }
                });
            }
            else {
                Log.d(TAG, "Hasoffers  could not track purchase. Wrong or missing params");
            }

            // Return 0 to indicate that there are no values returned by this function.
            return 0;
        }
    }

    public class LuaMATTrack implements NamedJavaFunction {
        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "mattrack";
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
            // Only the last argument is read, so mattrack(event) ignores any earlier arguments.
            if (luaState.isString(-1)){
                final String event = luaState.toString(-1);

                // Run on the UI thread
                Activity activity = CoronaEnvironment.getCoronaActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (null != m_appTracker) {
                                m_appTracker.measureAction(event);
                                Log.d(TAG, "Hasoffers tracked event: " + event);
                            } else
                            {
                                Log.d(TAG, "Hasoffers could not track. Not initialized");
                            }

                        } catch (Exception ex) {
                            Log.d(TAG, ex.getMessage());
                        }
                    }
                });
            }
            else {
                Log.d(TAG, "Hasoffers  could not track. Wrong or missing params");
            }

            // Return 0 to indicate that there are no values returned by this function.
            return 0;
        }
    }

    /**
     * The Lua call is init(swrveUserID, isNewUser, key, advertiserId). All four types are checked
     * before anything runs.
     */
    public class LuaInit implements NamedJavaFunction {
        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         *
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
            if ((luaState.isString(-1)) && (luaState.isString(-2))&& (luaState.isBoolean(-3))&& (luaState.isString(-4))){
                final String swrveUserID = luaState.toString(-4);
                final boolean isNewUser = luaState.toBoolean(-3);
                final String key = luaState.toString(-2);
                // The advertiser id is the last Lua argument but is passed to
                // MobileAppTracker.init before the key. Keep this order if the Lua signature
                // changes.
                final String advertiserId = luaState.toString(-1);

                // Only the first call with valid arguments posts the init. Later calls only log,
                // even with different ids.
                if (false == m_initialized) {
                    // Run on the UI thread
                    Activity activity = CoronaEnvironment.getCoronaActivity();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // init must come before getInstance, which hands back the tracker
                                // created here.
                                MobileAppTracker.init(CoronaEnvironment.getCoronaActivity(), advertiserId, key);

                                // Now use the static getInstance() method to interact with the tracker.
                                m_appTracker = MobileAppTracker.getInstance();
                                m_appTracker.setUserId(swrveUserID);
                                Log.d(TAG, "Init Hasoffers with swrve userid: " + StringPeek.showOnlyXFirstChars(swrveUserID, 5));
                                // The tracker wants "existing user", the Lua flag says "new user",
                                // so the value is inverted. For example, isNewUser = true sends
                                // false.
                                m_appTracker.setExistingUser(!isNewUser);

                                // The advertising id must not be fetched on the UI thread
                                Thread initThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(CoronaEnvironment.getApplicationContext());
                                            m_appTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                                            Log.d(TAG, "AdID: " + adInfo.getId());
                                        } catch (IOException e) {
                                            // Each of the three Play services failures falls back
                                            // to ANDROID_ID, so the tracker always gets one device
                                            // id attempt before the session starts.
                                            Log.d(TAG, "IOException: Unrecoverable error connecting to Google Play services (e.g., the old version of the service doesn't support getting AdvertisingId). Using ANDROID_ID instead.");
                                            m_appTracker.setAndroidId(Settings.Secure.getString(CoronaEnvironment.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                                        } catch (GooglePlayServicesNotAvailableException e) {
                                            Log.d(TAG, "Google Play services is not available entirely. Using ANDROID_ID instead.");
                                            m_appTracker.setAndroidId(Settings.Secure.getString(CoronaEnvironment.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                                        } catch (GooglePlayServicesRepairableException e) {
                                            Log.d(TAG, "Encountered a recoverable error connecting to Google Play services. Using ANDROID_ID instead.");
                                            m_appTracker.setAndroidId(Settings.Secure.getString(CoronaEnvironment.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                                        } finally {
                                            // In finally, so the session is measured whichever id
                                            // path was taken, even if some other exception leaves
                                            // this thread.
                                            m_appTracker.measureSession();
                                            Log.d(TAG, "Hasoffers initialised. User new: " + isNewUser);

                                        }
                                    }
                                });
                                initThread.start();
                            } catch (Exception ex) {
                                Log.d(TAG, ex.getMessage());
                            }
                        }
                    });

                    // Set on the calling thread right after posting, before the runnable has run.
                    // An init that later throws is not retried by another call.
                    m_initialized = true;
                } else
                {
                    Log.d(TAG, "Hasoffers already initialized. Skipping init");
                }
            }
            else {
                Log.d(TAG, "Hasoffers  could not be initialized. Wrong or missing params");
            }

            // Return 0 to indicate that there are no values returned by this function.
            return 0;
        }
    }

    /**
     * Returns one boolean telling Lua whether the tracker library can be loaded.
     */
    public class LuaIsFrameworkAvailable implements NamedJavaFunction {
        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "isFrameworkAvailable";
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

            try {
                // Only loading this class decides the result. Class.forName also runs its static
                // initializers.
                Class.forName("com.mobileapptracker.MobileAppTracker");
                luaState.pushBoolean(true);
            } catch (ClassNotFoundException e) {
                luaState.pushBoolean(false);
            }

            // Return 1 to indicate to tell Lua that one return value is waiting on the stack.
            return 1;
        }
    }

}
