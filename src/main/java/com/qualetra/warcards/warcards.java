/*
 * Sets up the app at process start by requesting GCM push registration and hooking Corona runtime
 * lifecycle events, each of which is forwarded by name to extensions through FGExtension. When the
 * runtime loads, a Lua chunk defining getAndroidLaunchArgs is run, with a notification table built
 * from the launching intent's extras when it carries an alert. On resume, a pending intent with
 * extras is passed on as a Corona event. After either check, the activity's intent is replaced
 * with a plain one so later checks find no extras. On start and resume, all shown notifications
 * are cancelled.
 */
package com.qualetra.warcards;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.qualetra.fgextension.FGExtension;
import com.qualetra.fgextension.FGLibGCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;
import com.naef.jnlua.LuaState;

import java.util.Date;

public class warcards extends Application {

	@Override
	public void onCreate() {
		System.out.println("Template.java: onCreate");

        // Any failure in the device or manifest checks or in registering is only logged, so the
        // Corona listener and extensions are still set up.
        try {
                GCMRegistrar.checkDevice(this);
                GCMRegistrar.checkManifest(this);
                final String regId = GCMRegistrar.getRegistrationId(this);
                // Registration is requested only when no registration id is stored yet.
                if (regId.equals("")) {
                    GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
                }
        } catch (Exception e) {
                System.out.println("--- !!! --- Register device for GCM failed: " + e.getMessage());
        }

		//Set up Corona runtime listener to handle corona-specific events, like onLoaded, onStarted, etc
		CoronaEnvironment.addRuntimeListener(new CoronaRuntimeEventHandler());
		
		//Call onCreate() on all available extensions
		FGExtension.getInstance().callMethodOnExtensions("onCreate");
		
		// Extensions get the application context only after their onCreate call.
		FGExtension.getInstance().callMethodWithApplicationContext("initWithApplicationContext", getApplicationContext());
	}

	
	private class CoronaRuntimeEventHandler implements CoronaRuntimeListener {
		//Corona runtime event handler callbacks
		@Override
		public void onLoaded(CoronaRuntime runtime) {
			FGExtension.m_senderID = "YOUR_GCM_SENDER_ID";
			System.out.println("Template.java: onLoaded");
			FGExtension.getInstance().callMethodWithRuntime("initLuaBinding", runtime);
			
			// Stays 0 unless a notification table is pushed; with no argument, the chunk's ... is
			// nil, so getAndroidLaunchArgs returns nil.
			int numArgs = 0;
			LuaState L = runtime.getLuaState();
			
			// load compiles the chunk and pushes it as a function without running it; the L.call
			// below runs it, defining the global getAndroidLaunchArgs.
			L.load("local notification = ... "+
			"function getAndroidLaunchArgs() "+
			"	return notification and { notification = notification } or nil "+
			"end ", "initializeLaunchArgs");
						
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if(activity != null)
			{
				Intent lastIntent = activity.getIntent();
				
				//Pass the notification as launch argument unless the activity was relaunched from history
				if(lastIntent!=null && (lastIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY && lastIntent.getExtras()!=null && lastIntent.getStringExtra("alert") != null)
				{
					// Without a creationTime extra, the current time in seconds since the epoch is
					// used.
					long creationTime = lastIntent.getLongExtra("creationTime",new Date().getTime()/1000);
					
					System.out.println("Pushing notification to luastate");
					// Each setTable(-3) pops a key and a value and stores them in the table just
					// below them.
					L.newTable();
					L.pushString("name"); L.pushString("notification");L.setTable(-3);
				
					L.pushString("type"); L.pushString("remote");L.setTable(-3);	
					L.pushString("sound"); L.pushString("default");L.setTable(-3);

					L.pushString("alert"); L.pushString(lastIntent.getStringExtra("alert"));L.setTable(-3);
					L.pushString("badge"); L.pushInteger(0);L.setTable(-3);
					L.pushString("applicationState"); L.pushString("inactive");L.setTable(-3);
					
					L.pushString("custom");
					{
						// Inside this block, setTable(-3) targets the inner table, because the
						// stack holds outer table, "custom", inner table, key, value.
						L.newTable();
						L.pushString("creationTime"); L.pushNumber(creationTime); L.setTable(-3);						
					}
					// Stores the inner table as outer["custom"].
					L.setTable(-3);
					numArgs = 1;
				}
				activity.setIntent(new Intent(CoronaEnvironment.getApplicationContext(), CoronaActivity.class));
			}
			// The chunk function sits below the optional table, so it is called with 0 or 1
			// arguments and no results.
			L.call(numArgs, 0);
		}

		@Override
		public void onStarted(CoronaRuntime runtime) {
			FGExtension.getInstance().callMethodWithRuntime("onStarted", runtime);
			NotificationManager mNotificationManager = (NotificationManager) CoronaEnvironment.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancelAll();

		}

		@Override
		public void onSuspended(CoronaRuntime runtime) {
			System.out.println("Template.java: onSuspended");
			FGExtension.getInstance().callMethodWithRuntime("onSuspended", runtime);

		}

		@Override
		public void onResumed(CoronaRuntime runtime) {
			System.out.println("Template.java: onResumed");

			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

			
			if(activity != null)
			{
				Intent lastIntent = activity.getIntent();

				// Unlike onLoaded, no alert extra is needed: any extras are forwarded.
				if(lastIntent!=null && (lastIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY && lastIntent.getExtras()!=null)
				{
					FGLibGCMBroadcastReceiver.createAndSendCoronaEvent(lastIntent, false);
				}
				activity.setIntent(new Intent(CoronaEnvironment.getApplicationContext(), CoronaActivity.class));
			}
			
			FGExtension.getInstance().callMethodWithRuntime("onResumed", runtime);
			NotificationManager mNotificationManager = (NotificationManager) CoronaEnvironment.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancelAll();
		}

		@Override
		public void onExiting(CoronaRuntime runtime) {
			System.out.println("Template.java: onExiting");
			FGExtension.getInstance().callMethodWithRuntime("onExiting", runtime);

		}
	
	}
}
