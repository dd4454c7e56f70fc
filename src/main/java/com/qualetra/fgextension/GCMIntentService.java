/*
 * Receives Google Cloud Messaging callbacks as a subclass of the GCM client library's intent
 * service and routes each of them. Errors are handed to the shared GCMAndroidBinding, so the next
 * getGCMRegister call from Lua returns them. Messages whose "origin" extra is "helpshift" go to
 * Helpshift and play the default notification sound. Other messages become a Corona event when the
 * Corona runtime is running; otherwise they become a status-bar notification that opens
 * CoronaActivity with the message extras. The sender ID is read from the static
 * FGExtension.m_senderID each time GCM asks for it.
 */
package com.qualetra.fgextension;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.helpshift.Helpshift;

import java.io.IOException;

public class GCMIntentService extends GCMBaseIntentService {
    private static String TAG = "GCM Intent Service";

    /**
     * Notification ID counter. Each posted notification takes the next value, so notifications
     * stack instead of replacing each other. Because it is static it starts again at 1 in a new
     * process.
     */
    private static int m_runningID = 1;

    public GCMIntentService()
    {
    	Log.d(TAG, "--- !!! GCMIntentService --- Overridden GCM Intent Service initialized");
    }

    @Override
    protected void onError(Context context, String error) 
    {
        Log.d(TAG, "--- !!! GCMIntentService --- Received a Error (GCM Message) " + error);

        // Stored on the binding's single instance, so Lua sees the error on its next
        // getGCMRegister call rather than through an event.
        GCMAndroidBinding.getInstance().setGCMError(error);    	
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
		//if we are being activated by HelpShift we wish to present the push notification.
        String origin = intent.getExtras().getString("origin");
        // A missing "origin" extra gives null, and the message then takes the regular path below.
        if(origin != null && origin.equals("helpshift")) {
            Helpshift.handlePush(getApplicationContext(), intent);

            // Helpshift.handlePush presents the message and the sound is played separately. Any
            // failure to get or play the ringtone is only logged, so the push is still handled.
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            } catch (Exception e) {Log.d(TAG, e.toString());}

        }
        else
        {
            Log.d(TAG, "--- !!! GCMIntentService --- Received a GCM Message");

            boolean running = false;
            // Any exception while reaching the runtime leaves running false, so the message
            // becomes a notification instead of an event.
            try {
                running = FGExtension.getInstance().getCoronaRuntime().isRunning();
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Corona VM is still running, so this message was received in the foreground
            // don't add to notification bar
            if (running) {
                // The whole Intent is passed on as a Corona event, and no notification is posted
                // in this case.
                FGLibGCMBroadcastReceiver.createAndSendCoronaEvent(intent, true);
                Log.d(TAG, "--- !!! GCMIntentService --- Received a GCM Message but application is still running. Don't add to notification bar.");
            } else {
                // create the notification for being launched out of GCM message
                try {
                    // Lists the files under the "images" asset folder only to log them. The result
                    // plays no part in the notification.
                    AssetManager am = context.getResources().getAssets();
                    String[] imgNames = am.list("images");
                    for (String name : imgNames)
                        Log.d(TAG, " Image : " + name);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                PackageManager pm = getApplicationContext().getPackageManager();
                ApplicationInfo ai;
                try {
                    ai = pm.getApplicationInfo(this.getPackageName(), 0);
                } catch (final PackageManager.NameNotFoundException e) {
                    ai = null;
                }
                // Falls back to "(unknown)" as the notification title when the package info cannot
                // be found.
                final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");

                // Looks up the status-bar icon by resource name at runtime. getIdentifier returns
                // 0 when no such drawable exists.
                int icon = getApplicationContext().getResources().getIdentifier("@drawable/corona_statusbar_icon_default", null, getApplicationContext().getPackageName());

                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                // The "alert" extra becomes the text. The notification is a group summary grouped
                // by package name, and its light blinks white, 250 ms on and 1250 ms off.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(icon)
                                .setContentTitle(applicationName)
                                .setContentText(intent.getStringExtra("alert"))
                                .setSound(soundUri)
                                .setGroup(getApplicationContext().getPackageName())
                                .setGroupSummary(true)
                                .setLights(Color.WHITE, 250, 1250)
                                .setAutoCancel(true); //indicates that notification should be removed after the user taps it.

                // Tapping the notification opens CoronaActivity with every extra of the GCM
                // message copied in, so the app can read the payload when it launches.
                Intent resultIntent = new Intent(this, com.ansca.corona.CoronaActivity.class);

                resultIntent.putExtras(intent);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(com.ansca.corona.CoronaActivity.class);
                stackBuilder.addNextIntent(resultIntent);

                // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
                // PendingIntent whose extras are replaced by the newest message.
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Post-increment: the first notification uses ID 1, the next one ID 2, and so on.
                mNotificationManager.notify(m_runningID++, mBuilder.build());
            }
        }
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        // Only logged. The registration ID is not passed to Lua from here.
        Log.d(TAG, "--- !!! GCMIntentService --- Registered for GCM " + regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.d(TAG, "--- !!! GCMIntentService --- Unregistered for GCM Message " + regId);
    }

	@Override
	protected String[] getSenderIds(Context context) {
		Log.d(TAG, "--- !!! GCMIntentService --- Get Sender IDs, returned  "+FGExtension.m_senderID);
		// GCM is given exactly one sender, read from FGExtension at the moment of the call.
		String[] senderIds = new String[1];
		senderIds[0] = FGExtension.m_senderID;
		return senderIds;
	}
}
