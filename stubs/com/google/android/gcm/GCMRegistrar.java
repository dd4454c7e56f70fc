// Stand-in for Google's GCM client library (outside code, not served): GCMRegistrar, the app's side of
// registering with the push service. Members the project calls only.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.util.Log;

public final class GCMRegistrar {
    static final String TAG = "GCM";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** The push service needs Android 2.2 (API 8) or later. */
    public static void checkDevice(Context context) {
        Log.d(TAG, "checkDevice");
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /** Throws IllegalStateException unless the manifest declares <package>.permission.C2D_MESSAGE and receivers for both actions. */
    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        String permission = packageName + ".permission.C2D_MESSAGE";
        Log.d(TAG, "checkManifest " + packageName);
        PackageManager pm = context.getPackageManager();
        boolean declared = false;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (info.permissions != null) {
                for (PermissionInfo p : info.permissions) {
                    declared |= permission.equals(p.name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Package not found: " + packageName);
        }
        if (!declared) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        for (String action : new String[] { ACTION_REGISTRATION, ACTION_RECEIVE }) {
            Intent intent = new Intent(action).setPackage(packageName);
            if (pm.queryBroadcastReceivers(intent, 0).isEmpty()) {
                throw new IllegalStateException("No receiver for action " + action);
            }
        }
    }

    /** Asks the push service for a registration id; its answer comes back as a REGISTRATION broadcast. */
    public static void register(Context context, String... senderIds) {
        Log.d(TAG, "register " + java.util.Arrays.toString(senderIds));
        PushService.register(context, senderIds);
    }

    public static void unregister(Context context) {
        Log.d(TAG, "unregister");
        PushService.unregister(context);
    }

    /** The stored registration id, or "" when none. */
    public static String getRegistrationId(Context context) {
        String id = prefs(context).getString(PROPERTY_REG_ID, "");
        Log.d(TAG, "getRegistrationId: " + id);
        return id;
    }

    static void storeRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
