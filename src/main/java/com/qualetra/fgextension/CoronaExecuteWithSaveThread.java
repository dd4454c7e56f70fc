/*
 * Posts a Corona runtime task to the UI thread, where it is sent through a dispatcher built on
 * FGExtension's stored runtime. callMethodWithRuntime must have stored that runtime first, because
 * the dispatcher is built from its LuaState.
 */
package com.qualetra.fgextension;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;

public class CoronaExecuteWithSaveThread {
	
	public static final void createAndSendCoronaEvent( final CoronaRuntimeTask task) {
	    final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(
	    		FGExtension.getInstance().getCoronaRuntime().getLuaState());

	    CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
	      @Override
	      public void run() {
	        dispatcher.send(task);
	      }
	    });
	  }
	
}
