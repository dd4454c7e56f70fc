package com.qualetra.fgextension;

import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.qualetra.basegameutils.GameHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * This class is responsible for coordinating interaction between the following Corona related objects: 
 *   GoogleCloudSaveLuaBinding
 *   GoogleCloudSaveGameHelperDelegate
 *   GameHelper
 * The above classes work together to ship the lifecycle events to the GameHelper class from the
 * Gamesframework.
*/
public class GoogleCloudSaveLuaBinding 
{	
	private static String TAG = "GoogleCloudSaveLuaBinding";
	
	//single instance 
	private static GoogleCloudSaveLuaBinding m_instance = null;
	private static boolean m_initialized = false;
	
	//The delegate for this plugin
	private static GoogleCloudSaveGameHelperDelegate m_gameHelperDelegate;
	
	//The android game helper this plugin will use
	private static GameHelper m_gamehelper = null;

	//If the framework is in verbose logging mode (may reveal sensitive information!)
	private static boolean m_debug = true;

	private static String[] m_scopes; 
	
	/**
	 * All state is static, so every instance shares it; the instance is created on first call.
	 */
	public static GoogleCloudSaveLuaBinding getInstance(){
		if(m_instance == null){
			m_instance = new GoogleCloudSaveLuaBinding();
		}
		return m_instance;
	}
		
	public void onCreate(){

	}
		
	// This corresponds to the event 'start' which is dispatched after the Corona activity's 
	// onStart() life cycle event.
	public void onStarted (CoronaRuntime runtime) {
		// The Lua state is rebound on start and resume so callbacks use the runtime's current
		// state.
		if(m_gameHelperDelegate != null){
			//pass the runtime to the luastate so the Lua binding can callback to this activity
			m_gameHelperDelegate.setLuaState(runtime.getLuaState());
			m_gameHelperDelegate.isActive(true);		
		}

		if(m_gamehelper != null){
			//we need to call this as soon as we are sure the corona activity is started.
			m_gamehelper.onStart(CoronaEnvironment.getCoronaActivity());
		}
	}

	// This corresponds to the event 'suspend', which is dispatched before the Corona activity lifecycle event
	// for onPause() is called. ie this is called before the super.onPause() of the activity is called.
	public void onExiting (CoronaRuntime runtime) {
		if(m_gameHelperDelegate != null){
			// Marks the delegate inactive while the runtime is suspended.
			m_gameHelperDelegate.isActive(false); //the corona runtime got stopped
		}
	}
	
	// This corresponds to the event 'resume', which is when your activity's onResume() life cycle event is called.
	public void onResumed (CoronaRuntime runtime) {
		if(m_gameHelperDelegate != null){
			//pass the runtime to the luastate so the Lua binding can callback to this activity
			m_gameHelperDelegate.setLuaState(runtime.getLuaState());
			m_gameHelperDelegate.isActive(true); //the corona runtime resumed
		}
	}

	private void safeSignOut(Boolean stop){
		//signOut, while trying to sign in or while still signed in will result in an exception.
		try{
			//This will error out when disconnecting at a wrong time..
			m_gamehelper.signOut();
			m_gameHelperDelegate.isSignedIn(false);
			m_initialized = false;
			
			// Only a normal sign-out stops the helper; the external sign-out path passes false.
			if(stop){
				m_gamehelper.onStop();
			}
		}
		catch(Exception e){
			Log.d(TAG, "Client tryed to signout while the gamesclient state was not CONNECTED!");
			Log.d(TAG, "Do not disconnect, while still connecting!");
			Log.d(TAG, "Exeption: "+e.toString());
		}
	}
	
	public void signOut(){
		Log.d(TAG, "Google Cloudsave signOut");
		if(m_gamehelper != null){
			safeSignOut(true);
		}		
	}
	
	public void signOutWhenGamesclientSignedOutExternally(){
		Log.d(TAG, "Google Cloudsave signOutWhenGamesclientSignedOutExternally");
		if(m_gamehelper != null){
			//disconnect gamesclient if we are still connected to it
			if(m_gamehelper.getGamesClient() != null && m_gamehelper.getGamesClient().isConnected()){
				try{
					m_gamehelper.getGamesClient().disconnect();
				}catch(Exception e){
					Log.d(TAG, "signOutWhenGamesclientSignedOutExternally Exeption: "+e.toString());
				}
			}
			safeSignOut(false);
		}		
	}
	
	public boolean hasSignInError(){
		Log.d(TAG, "Google Cloudsave hasSignInError");
		boolean hasError = false;
		if(m_gamehelper != null){
			// The error is read before onStop; each call also resets the sign-in state.
			hasError = m_gamehelper.hasSignInError();
			m_gamehelper.onStop();
			m_gameHelperDelegate.isSignedIn(false);
			m_initialized = false;
		}
		return hasError;
	}
	
	public void userCanceledRequest(){
		Log.d(TAG, "Google Cloudsave userCanceledRequest");
		if(m_gameHelperDelegate != null){
			m_gameHelperDelegate.sendUserRefusedCloudEvent();
		}

		if(m_gamehelper != null){
			// Unregisters before stopping so the helper no longer reacts to this activity.
			m_gamehelper.unregisterFromCoronaActivity(CoronaEnvironment.getCoronaActivity());
			m_gamehelper.onStop();
		}
			
		m_gameHelperDelegate.isSignedIn(false);
		m_initialized = false;
	}
	
	// inits the needed lua methods
	public void initLuaBinding(CoronaRuntime runtime) {
		LuaState L = runtime.getLuaState();

		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new LuaIsFrameworkAvailable(),
				new LuaInit(), 
				new GetValueFromCloud(),
				new SetValueToCloud(),
				new SignIn(),
				new SignOut(),
				new SignOutAfterExternalSignOut(),
				new GooglePlayServicesAvailable()
		};

		// Lua reaches these functions as fields of this library table, e.g.
		// fgextension.gcloudsave.getValue; each name comes from the class's getName().
		String libName = "fgextension.gcloudsave";
		L.register(libName, luaFunctions);
		// We won't be needing the library table, so just pop it from the stack.
		L.pop(1);
	}

	// returns a boolean indicating if the proper google play service lib is available
	public class LuaIsFrameworkAvailable implements NamedJavaFunction {
		@Override
		public int invoke(LuaState L) {		
			try{
				// Checks at runtime whether the AppState library is present; returns one boolean
				// to Lua.
				Class.forName("com.google.android.gms.appstate.AppStateClient");
				L.pushBoolean(true);
			}catch (ClassNotFoundException e){
				L.pushBoolean(false);
			}
			
			return 1;
		}

		@Override
		public String getName() { return "isFrameworkAvailable"; }
	}
	
	public class LuaInit implements NamedJavaFunction {	
		@Override
		public int invoke(LuaState L) {
			// Init runs only once until a sign-out, sign-in error or cancel sets m_initialized
			// back to false; the next init then builds a new delegate and GameHelper.
			if(!m_initialized){
				Log.d(TAG, "init google cloud");
				m_gameHelperDelegate = new GoogleCloudSaveGameHelperDelegate();
				m_gameHelperDelegate.setLuaState(L);
				m_gameHelperDelegate.isActive(true);
				
				m_gamehelper = new GameHelper(CoronaEnvironment.getCoronaActivity());
				if (m_debug){
					m_gamehelper.enableDebugLog(m_debug, "[GoogleCloud]");
				}
				
				m_gamehelper.setup(m_gameHelperDelegate, GameHelper.CLIENT_GAMES | GameHelper.CLIENT_APPSTATE, (String[]) null);
				// The client is taken after setup, so the delegate holds the client of this
				// GameHelper.
				m_gameHelperDelegate.setAppStateClient(m_gamehelper.getAppStateClient());
				
				m_initialized = true;
			}
			else{
				// On repeated init only the Lua state is rebound, so callbacks reach the state
				// that called last.
				if(m_gameHelperDelegate != null){
					//pass the runtime to the luastate so the Lua binding can callback to this activity
					m_gameHelperDelegate.setLuaState(L);
					m_gameHelperDelegate.isActive(true);
				}
				Log.d(TAG, "Google Cloudsave already initialized. Skipping init");
			}
			
			return 0;
		}
	
		@Override
		public String getName() { return "init"; }
	}

	public class GetValueFromCloud implements NamedJavaFunction {
		@Override
		public int invoke(LuaState L) {
			Log.d(TAG, "GetValueFromCloud");
			// A wrong argument type is only logged; toInteger still reads the top of the stack.
			if(!L.isNumber(-1)){
				Log.d(TAG, "GetValueFromCloud: param1 wrong or missing. expecting int");
			}
			Log.d(TAG, "GetValueFromCloud: current state "+m_gamehelper.isSignedIn());
			if(m_gamehelper.isSignedIn()){
				int stateKey = L.toInteger(-1);
				// Valid keys run from 0 to getMaxNumKeys() - 1; with a maximum of 4, keys 0 to 3
				// load and 4 is rejected.
				if(stateKey >=0  && stateKey < m_gamehelper.getAppStateClient().getMaxNumKeys()){
					m_gamehelper.getAppStateClient().loadState(m_gameHelperDelegate, stateKey);
				}
				else{
					Log.d(TAG, "GCLOUD ERROR: stateKey out of bounds. (is lower then 0 or higher then "+m_gamehelper.getAppStateClient().getMaxNumKeys());
				}
			}
			else if(!m_gameHelperDelegate.isSignedIn()){
				m_gamehelper.beginUserInitiatedSignIn();
			}
			return 0;
		}
		@Override
		public String getName() {
			return "getValue";
		}
	}

	public class SetValueToCloud implements NamedJavaFunction {
		@Override
		public int invoke(LuaState L) {
			Log.d(TAG, "SetValueToCloud");
			// Expects the key at index -2 and the data string at index -1, i.e. setValue(key, data);
			// its bytes are saved, as getValue hands them back.
			if(!L.isNumber(-2) || !L.isString(-1)){
				Log.d(TAG, "SetValueToCloud: param1 wrong or missing. expecting int");
			}
			Log.d(TAG, "SetValueToCloud: current state "+m_gamehelper.isSignedIn());
			if(m_gamehelper.isSignedIn()){
				int stateKey = L.toInteger(-2);
				byte[] data = L.toByteArray(-1);
				if(data == null){
					Log.d(TAG, "SetValueToCloud: param2 wrong or missing. expecting string");
				}
				else if(stateKey >= 0  && stateKey < m_gamehelper.getAppStateClient().getMaxNumKeys()){
					for(int i = 0; i < data.length; ++i){
						Log.d(TAG, "[CloudSave] data: "+data[i]);
					}
					Log.d(TAG, "Saving data: "+data.toString());
					m_gamehelper.getAppStateClient().updateStateImmediate(m_gameHelperDelegate, stateKey, data);
				}
				else{
					Log.d(TAG, "GCLOUD ERROR: stateKey out of bounds. (is lower then 0 or higher then "+m_gamehelper.getAppStateClient().getMaxNumKeys());
				}
			}
			else if(!m_gameHelperDelegate.isSignedIn()){
				m_gamehelper.beginUserInitiatedSignIn();
			}
			return 0;
		}
		@Override
		public String getName() {
			return "setValue";
		}
	}

	public class SignIn implements NamedJavaFunction {
		@Override
		public int invoke(LuaState L) {
			Log.d(TAG, "SignIn");
			// The delegate flag is set before sign-in starts, so repeated calls while it is
			// pending start no second one.
			if(!m_gamehelper.isSignedIn() && !m_gamehelper.getAppStateClient().isConnecting()
					&& !m_gameHelperDelegate.isSignedIn()){
				Log.d(TAG, "SignIn user initiated");
				m_gameHelperDelegate.isSignedIn(true);
				m_gamehelper.beginUserInitiatedSignIn();
			}
			else if(m_gamehelper.isSignedIn()){
				Log.d(TAG, "SignIn user else");
				// Once signed in, the delegate's success path runs directly. A sign-in still
				// pending reports through the delegate when it ends.
				m_gameHelperDelegate.onSignInSucceeded();
			}
			return 0;
		}
		@Override
		public String getName() {
			return "signIn";
		}
	}

	public class SignOut implements NamedJavaFunction {
		@Override
		public int invoke(LuaState L) {
			Log.d(TAG, "SignOut, signed in: "+m_gameHelperDelegate.isSignedIn());
			if(m_gameHelperDelegate.isSignedIn()){
				signOut();
			}
			return 0;
		}

		@Override
		public String getName() {
			return "signOut";
		}
	}

	public class SignOutAfterExternalSignOut implements NamedJavaFunction {
		@Override
		public int invoke(LuaState L) {
			Log.d(TAG, "SignOut, signed in: "+m_gameHelperDelegate.isSignedIn());
			if(m_gameHelperDelegate.isSignedIn()){
				signOutWhenGamesclientSignedOutExternally();
			}
			return 0;
		}
		@Override
		public String getName() {
			return "signOutAfterExternalSignOut";
		}
	}

	public class GooglePlayServicesAvailable implements NamedJavaFunction {
		@Override
		public int invoke(LuaState L) {
			Log.d(TAG, "GooglePlayServicesAvailable");
			int val = GooglePlayServicesUtil.isGooglePlayServicesAvailable(CoronaEnvironment.getApplicationContext());
			// Any result other than SUCCESS counts as unavailable.
			if(val == ConnectionResult.SUCCESS){
				Log.d(TAG, "Google Play Services are available");
				L.pushBoolean(true);
			}
			else{
				Log.d(TAG, "Google Play Services are not available");
				L.pushBoolean(false);
			}
			return 1;
		}
		@Override
		public String getName() {
			return "playServicesAvailable";
		}
	}
	
}
