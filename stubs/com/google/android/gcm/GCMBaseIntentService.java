// Stand-in for Google's GCM client library (outside code, not served): GCMBaseIntentService, which turns
// the push service's REGISTRATION and RECEIVE intents into the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    /** The sender ids the app registers with; apps that register through this service override it. */
    protected String[] getSenderIds(Context context) {
        throw new IllegalStateException("sender id(s) not set");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        Log.d(GCMRegistrar.TAG, "handling " + action);
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (intent.getStringExtra("unregistered") != null) {
                String old = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.storeRegistrationId(context, "");
                onUnregistered(context, old);
            } else if (error != null) {
                onError(context, error);
            } else if (regId != null) {
                GCMRegistrar.storeRegistrationId(context, regId);
                onRegistered(context, regId);
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            onMessage(context, intent);
        }
    }
}
