// Stand-in for the device's push service and Google's push server (outside service, not served):
// answers register/unregister with a REGISTRATION broadcast to the app, as the real service does.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.UUID;

final class PushService {
    private PushService() {
    }

    static void register(Context context, String[] senderIds) {
        Intent answer = answer(context);
        boolean valid = senderIds != null && senderIds.length > 0;
        for (int i = 0; valid && i < senderIds.length; i++) {
            valid = senderIds[i] != null && senderIds[i].length() > 0;
        }
        if (valid) {
            answer.putExtra("registration_id", UUID.randomUUID().toString());
        } else {
            answer.putExtra("error", "INVALID_SENDER");
        }
        send(context, answer);
    }

    static void unregister(Context context) {
        send(context, answer(context).putExtra("unregistered", context.getPackageName()));
    }

    private static Intent answer(Context context) {
        String packageName = context.getPackageName();
        return new Intent(GCMRegistrar.ACTION_REGISTRATION).setPackage(packageName).addCategory(packageName);
    }

    /** Delivers the answer to each of the app's receivers for it; the service holds the SEND permission they ask for. */
    private static void send(Context context, Intent answer) {
        Log.d(GCMRegistrar.TAG, "push service answers " + answer.getExtras());
        for (ResolveInfo r : context.getPackageManager().queryBroadcastReceivers(answer, 0)) {
            context.sendBroadcast(new Intent(answer).setClassName(r.activityInfo.packageName, r.activityInfo.name));
        }
    }
}
