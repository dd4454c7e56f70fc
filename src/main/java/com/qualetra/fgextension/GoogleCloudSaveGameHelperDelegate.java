/*
 * Forwards Google Play sign-in and AppState cloud-save callbacks to global Lua functions.
 * setLuaState has to be called before any callback fires, since the callbacks run Lua code on that
 * state. setAppStateClient has to be called before a conflict arrives. The three Lua callbacks act
 * only while the active flag is on, and each wraps its Lua call in a CoronaRuntimeTask sent
 * through CoronaExecuteWithSaveThread; a global that is not a function is skipped. Conflicts are
 * resolved in favour of the local data.
 */
package com.qualetra.fgextension;

import android.content.Context;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.qualetra.basegameutils.GameHelper;
import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.appstate.OnStateLoadedListener;
import com.naef.jnlua.LuaState;

public class GoogleCloudSaveGameHelperDelegate implements GameHelper.GameHelperListener, OnStateLoadedListener
{
	private String TAG = "GCSGameHelperDelegate";

	// Names of the global Lua functions called back from here
	private String GLOBAL_GET_STATE_FN = "onGoogleCloudStateDataCallback";
	private String GLOBAL_GET_SIGNIN_FN = "onGoogleCloudSigninCallback";
	private String GLOBAL_USER_REFUSESCLOUD_FN = "onGoogleCloudRefusedCallback";
	/**
	 * Lua state the callbacks push onto. It is set through setLuaState together with the
	 * application context.
	 */
	private LuaState m_luaState = null;
	private AppStateClient m_appStateClient = null;
	/**
	 * Reference to this object, passed as the listener when a conflict is resolved.
	 */
	private GoogleCloudSaveGameHelperDelegate m_this = null;
	private boolean m_isActive = false;
	private boolean m_signedin = false;
	private Context m_appContext = null;
	
	public GoogleCloudSaveGameHelperDelegate()
	{
		m_this = this;
	}
	
	public boolean isSignedIn()
	{
		return m_signedin;
	}
	
	/**
	 * Setter overload that shares the getter's name.
	 */
	public void isSignedIn(boolean _signedIn)
	{
		m_signedin = _signedIn;
	}
	
	public void setLuaState(LuaState _luaState)
	{
		m_luaState = _luaState;
		m_appContext = CoronaEnvironment.getApplicationContext();
	}
	
	public void setAppStateClient(AppStateClient _appStateClient)
	{
	    m_appStateClient = _appStateClient;	
	}

	@Override
	public void onSignInFailed() {
		Log.d(this.TAG, "onSignInFailed");
		// Not signed in after all, so the next signIn starts a new sign-in.
		m_signedin = false;
	}

	@Override
	public void onSignInSucceeded() {

		// While inactive, a sign-in is ignored entirely and m_signedin stays unchanged.
		if (m_isActive)
		{
			Log.d(this.TAG, "onSignInSucceeded");
			
			Log.d(this.TAG, "callbackfunction: " + GLOBAL_GET_SIGNIN_FN);
			m_signedin = true;
			CoronaRuntimeTask task =  new CoronaRuntimeTask () {
				 		public void executeUsing (CoronaRuntime runtime)
				 		{
				 			try
				 			{
				 				m_luaState.getGlobal(GLOBAL_GET_SIGNIN_FN);
				 				if (m_luaState.isFunction(-1))
				 				{				 				
				 					// Called with no arguments and one result expected; the pop
				 					// then removes that result.
				 					m_luaState.call(0, 1);
				 					m_luaState.pop(1);
				 				}
				 			}
				 			catch (Exception ex)
				 			{
				 				// Errors raised by the Lua callback are only printed, not passed
				 				// on.
				 				ex.printStackTrace();				 			
				 			}
				 		}
			};
			
			CoronaExecuteWithSaveThread.createAndSendCoronaEvent(task);
		}
	}

	@Override
	public void onStateConflict(int stateKey, String ver, byte[] localData, byte[] serverData) 
	{
		Log.d(this.TAG, "onStateConflict");
	    // Resolves with the local bytes and the server's version string, so the local state wins
	    // and serverData is dropped.
	    m_appStateClient.resolveState(m_this, stateKey, ver, localData);
	}

	@Override
	public void onStateLoaded(final int statusCode, final int stateKey, byte[] localData) 
	{
		if (m_isActive)
		{
			Log.d(this.TAG, "onStateLoaded");

			Log.d(this.TAG, "data: " + localData);
			Log.d(this.TAG, "callbackfunction: " + GLOBAL_GET_STATE_FN);
			// A null payload becomes an empty array, so the logging and the push below never see
			// null.
			final byte[] data = (localData != null ? localData : new byte [0]);
			
			Log.d(this.TAG, "data null: " + (data == null));
			Log.d(this.TAG, "data length: " + data.length);
			
			CoronaRuntimeTask task =  new CoronaRuntimeTask () {
		 		public void executeUsing (CoronaRuntime runtime)
		 		{
		 			try
		 			{
		 				m_luaState.getGlobal(GLOBAL_GET_STATE_FN);
		 				if (m_luaState.isFunction(-1))
		 				{
		 					// The Lua function receives statusCode, stateKey and the data as a
		 					// string, in that order. For example, status 0, key 2 and 5 bytes
		 					// arrive as (0, 2, a five-byte string).
		 					m_luaState.pushInteger(statusCode);
		 					m_luaState.pushInteger(stateKey);
		 					m_luaState.pushString(data);
		 					
		 					m_luaState.call(3, 1);
		 					m_luaState.pop(1);
		 				}
		 			}
		 			catch (Exception ex)
		 			{
		 				ex.printStackTrace();		 			
		 			}
		 		}
			};
			
			CoronaExecuteWithSaveThread.createAndSendCoronaEvent(task);
		}
	}
	
	public void sendUserRefusedCloudEvent()
	{
		// The refusal is logged even while inactive, but the Lua call is queued only when active.
		Log.d(this.TAG, "user refused cloud");		
		if (m_isActive)
		{
			CoronaRuntimeTask task =  new CoronaRuntimeTask () {
				 		public void executeUsing (CoronaRuntime runtime)
				 		{
				 			try
				 			{
				 				m_luaState.getGlobal(GLOBAL_USER_REFUSESCLOUD_FN);
				 				if (m_luaState.isFunction(-1))
				 				{				 			
				 					m_luaState.call(0, 1);
				 					m_luaState.pop(1);
				 				}
				 			}
				 			catch (Exception ex)
				 			{
				 				ex.printStackTrace();				 			
				 			}
				 		}
			};
			
			CoronaExecuteWithSaveThread.createAndSendCoronaEvent(task);
		}
	}
	
	/**
	 * The flag gates all three Lua callbacks. Conflict resolution runs whether or not it is set.
	 */
	public boolean isActive()
	{
		return m_isActive;
	}
	
	public void isActive(boolean active)
	{
		m_isActive = active;
	}	
	
}
