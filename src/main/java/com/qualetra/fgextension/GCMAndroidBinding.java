/*
 * Exposes Google Cloud Messaging registration to Lua as the library "fgextension.androidgcm",
 * whose three functions initLuaBinding registers on the runtime's Lua state. One shared instance
 * holds the last error reported through setGCMError, which GCMIntentService.onError calls.
 * getGCMRegister returns that stored error if there is one. Otherwise it returns the stored
 * registration ID, or starts registration when none is stored yet. getGCMUnregister runs the
 * device and manifest checks, then asks GCM to unregister, and initLuaBinding has to run before
 * Lua can call any of these functions.
 */
package com.qualetra.fgextension;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.google.android.gcm.GCMRegistrar;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class GCMAndroidBinding {
    /**
     * Last error reported by GCM. Nothing in this class clears it, so once it is set every later
     * getGCMRegister call returns it instead of a registration ID.
     */
    private String m_error;
    
    private static GCMAndroidBinding m_instance = null;

    /**
     * Created on first use and then shared, so the error stored by GCMIntentService is the one the
     * Lua functions read.
     */
    public static  GCMAndroidBinding getInstance()
    {
     	if ( m_instance == null )
       		m_instance = new GCMAndroidBinding();

		return m_instance;
	}

	public void setGCMError(String _error)
	{
		m_error = _error;
	}
	
	public void initLuaBinding (CoronaRuntime runtime) {
    	LuaState L = runtime.getLuaState();
		
		NamedJavaFunction [] luaFunctions = new NamedJavaFunction []
		{
			new LuaIsGCMAndroidAvailable(),
			new GCMAndroidRegister(),
			new GCMAndroidUnregister()
		};
		
		String libName = "fgextension.androidgcm";
				
		L.register(libName, luaFunctions);

		// Remove the library from the stack, since it's in the global namespace.
		L.pop(1);
	}
	
	/** 
	 * isFrameworkAvailable() Lua function
	 */
	public class LuaIsGCMAndroidAvailable implements NamedJavaFunction {

		@Override
		public String getName() {
			return "isFrameworkAvailable";
		}

		@Override
		public int invoke(LuaState L) {
			try {
				// Availability depends only on whether this named class can be loaded at runtime,
				// and exactly one boolean is always returned to Lua.
				Class.forName("com.filepath.android.FGGCM");

				//if we got here, then we exist. 
				L.pushBoolean(true);
			}
			catch (ClassNotFoundException e)
			{
				L.pushBoolean(false);
			}
			return 1;
		}			
	}
	
	/** 
	 * getGCMRegister(string googleProjectID) Lua function
	 */
	public class GCMAndroidRegister implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getGCMRegister";
		}

		@Override
		public int invoke(LuaState L) {
			// Number of Lua results: 1 when an error or a registration ID is pushed, 0 when
			// registration has only just started or the argument is missing.
			int res = 1;

        	// The project ID is read from the top of the stack, so if several arguments are passed
        	// the last one is used.
        	if (L.isString(-1))
        	{
        		final String googleProjectID = L.toString(-1);

        		System.out.println("--- !!! --- Android GCM. Got project ID : "+googleProjectID);

	        	if(m_error != null) //we had an error
	        	{
	        		System.out.println("--- !!! --- Android GCM. Error: "+m_error);
	        		L.pushString(m_error);
	        	}
	        	else
	        	{
	        		System.out.println("--- !!! --- Android GCM. Fetching Registration ID");
	        		final String regId = GCMRegistrar.getRegistrationId(CoronaEnvironment.getCoronaActivity());
	        		// An empty string means no registration ID is stored yet. Registration then
	        		// goes on asynchronously, this call returns nothing, and Lua has to call again
	        		// later to get the ID.
	        		if (regId.equals("")) {
	        			// Not registered yet, start the registration.
	        			GCMRegistrar.register(CoronaEnvironment.getCoronaActivity(), googleProjectID);
	    						    			
	        			res = 0;
	        			System.out.println("--- !!! --- Android GCM. No APID set.");
	        						    		
	        		} else {
	        			// Device is already registered on GCM
	        			System.out.println("--- !!! --- Android GCM. Device registered. Returning: "+regId);
	        			L.pushString(regId);
	        		}
	        	}
        	}
        	else
        	{
        		System.out.println("--- !!! --- Android GCM. Error, googleProjectID not set.");
        		res = 0;
        	}
        	   
			// Returns the registration ID or error if one was pushed, otherwise nothing.
			return res;
		}
	}
	
	public class GCMAndroidUnregister implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getGCMUnregister";
		}

		@Override
		public int invoke(LuaState L) {
			System.out.println("--- !!! --- Android GCM. Unregistering device from GCM...");

			// checkDevice and checkManifest throw IllegalStateException when the device or the
			// manifest cannot use GCM. The exception is only logged, and unregister still runs.
			try {
				System.out.println("--- !!! --- Android GCM. Checking Device");
				GCMRegistrar.checkDevice(CoronaEnvironment.getCoronaActivity());
				System.out.println("--- !!! --- Android GCM. Checking Manifest");
				GCMRegistrar.checkManifest(CoronaEnvironment.getCoronaActivity());
			} catch(IllegalStateException ex)
			{
				System.out.println("--- !!! --- ERROR. "+ex.getMessage());
			}
			System.out.println("--- !!! --- Android GCM. Unregistering Device");
			GCMRegistrar.unregister(CoronaEnvironment.getCoronaActivity());
			return 0;
		}
	}	
}
