/*
 * Routes GCM broadcasts to a named intent service and turns a received push intent into a Lua
 * notification event. createAndSendCoronaEvent reads the message extras, applying defaults. It
 * then posts to the UI thread a runtime task that calls Runtime:dispatchEvent with the
 * notification fields and a nested extras table. It needs FGExtension's runtime to be stored
 * already.
 */
package com.qualetra.fgextension;

import android.content.Context;
import android.content.Intent;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.android.gcm.GCMBroadcastReceiver;
import com.naef.jnlua.LuaState;

import java.util.Date;

public class FGLibGCMBroadcastReceiver extends GCMBroadcastReceiver {
	
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
    	System.out.println("--- !!! --- Overridden GCM BR getGCMIntentServiceClassName");
    	// The GCM receiver starts this fully qualified class as its intent service.
    	return "com.qualetra.fgextension.GCMIntentService";
    }
    
    public static final void createAndSendCoronaEvent(final Intent intent, final boolean wasActiveWhenIntentReceived) {
	    final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(
	    		FGExtension.getInstance().getCoronaRuntime().getLuaState());
	    
	    final String alert_string = intent.getStringExtra("alert");
	    // Missing extras fall back to fixed defaults; alert has none and stays null when absent.
	    final String sound_string = (intent.getStringExtra("sound") != null ? intent.getStringExtra("sound") : "default");
	    final String msgid_string = (intent.getStringExtra("msgid") != null ? intent.getStringExtra("msgid") : "empty");
	    final String payload_string = (intent.getStringExtra("payload") != null ? intent.getStringExtra("payload") : "");
	    // Without creationTime the current time in seconds is used, e.g. 12,345,678 ms becomes
	    // 12,345.
	    final long receivedDate = intent.getLongExtra("creationTime", (new Date().getTime() / 1000L));

	    CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
	        @Override public void run() {
			    CoronaRuntimeTask task = new CoronaRuntimeTask() {
					@Override
				    public void executeUsing(final CoronaRuntime runtime) {
				        try {				            
				            final LuaState L = runtime.getLuaState();
				            
				            // create the lua event information
							L.getGlobal( "Runtime" );
							L.pushString( "dispatchEvent" );
							// The stack now holds Runtime and dispatchEvent; pushing Runtime again
							// supplies self for the method call.
							L.getTable( -2 );
							// insert self
							L.pushValue( -2 );
							// now, we push a new table, contains name/value pairs for
							// the arguments
							L.newTable();
							
							L.pushString("name");
							L.pushString("notification");
							// setTable(-3) pops a key and its value and stores them in the event
							// table just below them.
							L.setTable(-3);
							
							L.pushString("type");
							L.pushString("remote");
							L.setTable(-3);							
							
							L.pushString("sound");
							L.pushString(sound_string);
							L.setTable(-3);
							
							L.pushString("alert");
							L.pushString(alert_string);
							L.setTable(-3);
							
							L.pushString("badge");
							// The badge is always 0.
							L.pushInteger(0);
				            L.setTable(-3);
				            
				            L.pushString("applicationState");
				            L.pushString((wasActiveWhenIntentReceived ? "active" : "inactive"));
				            L.setTable(-3);
				            
				            // add information to "extras" table
				            L.pushString("extras");
				            // The extras table is built above the "extras" key, so its fields also
				            // use setTable(-3); a final setTable then stores it in the event
				            // table.
				            L.newTable();
							
							L.pushString("msgid");
							L.pushString(msgid_string);
				            L.setTable(-3);
				            
				            L.pushString("payload");
				            L.pushString(payload_string);
				            L.setTable(-3);
				            
				            L.pushString("creationTime");
				            L.pushNumber(receivedDate);
				            L.setTable(-3);
				            
				            // end extras table
				            L.setTable(-3);
							
							// Calls dispatchEvent(Runtime, event) with no results, leaving only
							// the global Runtime, which the pop removes.
							L.call( 2, 0 );
							L.pop( 1 ); // pop the global table off the stack 
				        }
				        catch (Exception ex) {
				        	// Any failure while building or dispatching is printed and the event
				        	// is dropped.
				        	ex.printStackTrace();
				        }
				    }
				};
	        
	            // The dispatcher is built on the calling thread, but the send happens here on the
	            // UI thread.
	            dispatcher.send(task);
	        }
	    });
	  }
    
}
