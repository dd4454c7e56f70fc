package com.qualetra.fgextension;

import android.view.MotionEvent;
import android.view.View;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class NativeTouchBinding {

	// make the class singleton
	private static NativeTouchBinding m_instance = null;

	public static NativeTouchBinding getInstance() {
		if (null == m_instance) {
			m_instance = new NativeTouchBinding();
		}
		return m_instance;
	}
	
	// the Lua state
    private static LuaState m_luaState;
    private static View m_currentView;
    
	// callback function
	private static String DISPATCH_TOUCH_FN = "onNativeTouchDelegate";
	
	
	/**
	 * Registers start, stop and availability functions in the "fgextension.nativetouch" Lua table.
	 */
	public void initLuaBinding(CoronaRuntime runtime) {
		LuaState L = runtime.getLuaState();

		L.register("fgextension.nativetouch", new NamedJavaFunction[] { new LuaIsNativeTouchBindingAvailable(), new LuaStartTouchBinding(), new LuaStopTouchBinding() });
		
		// Remove the "nativetouch" table from the Lua stack
		L.pop(1);
	}

	public class LuaStopTouchBinding implements NamedJavaFunction {

		@Override
		public String getName() {
			return "stopTouchListener";
		}
		
		@Override
		public int invoke(LuaState L) {					
			// remove the touch listener from the current view
			if (m_currentView != null) {
				m_currentView.setOnTouchListener(null);
				m_currentView.setOnFocusChangeListener(null);
				m_currentView = null;
			}
			return 0;
		}
	}
	
	public class LuaStartTouchBinding implements NamedJavaFunction {

		@Override
		public String getName() {
			return "startTouchListener";
		}
		
		
		/**
		 * Binds to whichever view has focus when this is called; if no view has focus, nothing is
		 * bound until start is called again.
		 */
		@Override
		public int invoke(LuaState L) {		
			// store the lua state, to be able to call back to lua methods
			m_luaState = L;
			
			// Unbind the previous view first so only one view reports touches.
			if (m_currentView != null) {
				// clean up
				m_currentView.setOnTouchListener(null);
				m_currentView.setOnFocusChangeListener(null);
			}
			
			m_currentView = CoronaEnvironment.getCoronaActivity().getCurrentFocus();  
			
			if (m_currentView != null) {
			m_currentView.setOnTouchListener(new OnTouchedListener());
			m_currentView.setOnFocusChangeListener(new OnFocusChangedListener());
			}
			
			return 0;
		}
		
	} 
	

	public class OnFocusChangedListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			System.out.println("Focus changed");
			// Listeners follow focus and move to whichever view now holds it. Failures while
			// rebinding are ignored.
			m_currentView.setOnTouchListener(null);
			m_currentView.setOnFocusChangeListener(null);
			
			try {
				m_currentView = CoronaEnvironment.getCoronaActivity().getCurrentFocus();
				if (m_currentView != null) {
					m_currentView.setOnTouchListener(new OnTouchedListener());
					m_currentView.setOnFocusChangeListener(new OnFocusChangedListener());
				}
			} catch(Exception e) {
				
			}
		}
	}
	
	public class OnTouchedListener implements View.OnTouchListener {
		
		/**
		 * Raw screen coordinates of the last ACTION_DOWN. They are kept per listener, so they read
		 * 0 after a rebind until the next down.
		 */
		private int xStart = 0;
		private int yStart = 0;
		
		@Override
		public boolean onTouch(View v, final MotionEvent event) {
			final int x = (int)event.getRawX();
			final int y = (int)event.getRawY();
			System.out.println(event.getAction());
	        
			final String sendPhase;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				sendPhase = "began";
				xStart = x;
				yStart = y;
				break;
			case MotionEvent.ACTION_UP:
				sendPhase = "ended";
				break;
			case MotionEvent.ACTION_MOVE:
				sendPhase = "moved";
				break;
			case MotionEvent.ACTION_CANCEL:
				sendPhase = "cancelled";
				break;
			default:
				// Any other action, including secondary-pointer actions whose value carries the
				// pointer index, is reported as ended.
				sendPhase = "ended"; // fallback
				break;
			}
			
			// The call is queued to run on the Corona runtime thread. x, y, the phase and the start
			// coordinates are captured now, so a later touch can't change them.
			final int xBegan = xStart;
			final int yBegan = yStart;
			CoronaRuntimeTask task = new CoronaRuntimeTask() {
				@Override
				public void executeUsing(CoronaRuntime runtime) {
	        		// Perform Lua code.
	        		try {
	        			if (m_luaState != null) {
		        			System.out.println("registered touch on mainview. phase: " + sendPhase + " x: " + x + " y: " + y);
	 	        			// The handler is the Lua global onNativeTouchDelegate; if it is not a
	 	        			// function, it is popped and the event is dropped.
	 	        			m_luaState.getGlobal(DISPATCH_TOUCH_FN);
	        				if (m_luaState.isFunction(-1))
	    					{
	    						// build event data structure
		    					m_luaState.newTable();	 
		    					
		    					// set event.name
		    					m_luaState.pushString("name");
		    					m_luaState.pushString("touch");
		    					// The stack holds table, key, value; setTable(-3) stores the pair
		    					// in the table and pops both.
		    					m_luaState.setTable(-3);

		    					// set event.type
		    					m_luaState.pushString("type");
		    					m_luaState.pushString("touch");
		    					m_luaState.setTable(-3);

		    					// set event.id
		    					m_luaState.pushString("id");
		    					// Only one touch is tracked, so id and time are always 0.
		    					m_luaState.pushInteger(0);
		    					m_luaState.setTable(-3);

		    					// set event.phase
		    					m_luaState.pushString("phase");
		    					m_luaState.pushString(sendPhase);
		    					m_luaState.setTable(-3);

		    					// set event.time
		    					m_luaState.pushString("time");
		    					m_luaState.pushInteger(0);
		    					m_luaState.setTable(-3);

		    					// set event.x
		    					m_luaState.pushString("x");
		    					m_luaState.pushInteger(x);
		    					m_luaState.setTable(-3);

		    					// set event.xStart
		    					// The X coordinate where the touch event began.
		    					m_luaState.pushString("xStart");
		    					m_luaState.pushInteger(xBegan);
		    					m_luaState.setTable(-3);

		    					// set event.y
		    					m_luaState.pushString("y");
		    					m_luaState.pushInteger(y);
		    					m_luaState.setTable(-3);

		    					// set event.yStart
		    					// The Y coordinate where the touch event began.
		    					m_luaState.pushString("yStart");
		    					m_luaState.pushInteger(yBegan);
		    					m_luaState.setTable(-3);
		    					
		    					

			        			// call function with 1 parameter, 0 results; this pops the function
			        			// and the event
			        			m_luaState.call(1, 0);
	    					} else {
	    						// remove the value that isn't a function
	    						m_luaState.pop(1);
	    					}
	        			}
	            	}
	                catch (Exception ex)
	                {
	                    System.out.println(ex.getMessage());
	                }
				}
			};

			// Send the task to be executed by the Corona runtime thread.
			CoronaExecuteWithSaveThread.createAndSendCoronaEvent(task);

			// Only move events are consumed; for the other actions the view's own touch handling
			// still runs.
			return event.getAction() == MotionEvent.ACTION_MOVE;
		}
	}
	
	public class LuaIsNativeTouchBindingAvailable implements NamedJavaFunction {

		@Override
		public String getName() {
			return "isFrameworkAvailable";
		}
		
		@Override
		public int invoke(LuaState L) {
			
			try
			{
				// Reported available only when this class can be loaded.
				Class.forName("com.touch.android.NativeTouch");
				L.pushBoolean(true);
			}
			catch (ClassNotFoundException e)
			{
				L.pushBoolean(false);
			}
			return 1;
		}
		
	}
	
}
