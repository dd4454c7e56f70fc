// Stand-in for Google's GCM client library (outside code, not served): GCMBroadcastReceiver, which hands
// the push service's broadcasts (REGISTRATION, RECEIVE) to the app's GCM intent service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        Log.d(GCMRegistrar.TAG, "onReceive " + intent.getAction() + " -> " + className);
        context.startService(new Intent(intent).setClassName(context, className));
    }

    /** The service that gets the intents; by default <package>.GCMIntentService. */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
