/*
 * Exposes Android network state to Lua as the table fgextension.networkconnectivity. The shared
 * instance's initLuaBinding registers two functions on the runtime's Lua state: one reports
 * whether the connectivity service class can be loaded, the other returns Wi-Fi and mobile
 * connection flags. Neither Lua function is reachable until initLuaBinding has run.
 */
package com.qualetra.fgextension;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class NetworkConnectivityBinding {

	// make the class singleton
	private static NetworkConnectivityBinding m_instance = null;

	public static NetworkConnectivityBinding getInstance() {
		if (null == m_instance) {
			m_instance = new NetworkConnectivityBinding();
		}
		return m_instance;
	}
	
	public void initLuaBinding(CoronaRuntime runtime) {
		LuaState L = runtime.getLuaState();

		L.register("fgextension.networkconnectivity", new NamedJavaFunction[] { new LuaIsNetworkAvailable(), new LuaNetworkConnectivity() });
		
		// Remove the "networkconnectivity" table from the Lua stack
		L.pop(1);
	}

	public class LuaNetworkConnectivity implements NamedJavaFunction {

		@Override
		public String getName() {
			return "getNetworkConnectivity";
		}
		
		@Override
		public int invoke(LuaState L) {	
			boolean[] values = haveNetworkConnection();
			L.pushBoolean(values[0]);
			L.pushBoolean(values[1]);
			// Two Lua results in fixed order, Wi-Fi first and mobile second; Wi-Fi up with mobile
			// down gives true, false.
			return 2;
		}
		
		private boolean[] haveNetworkConnection() {
		    boolean haveConnectedWifi = false;
		    boolean haveConnectedMobile = false;

		    ConnectivityManager cm = (ConnectivityManager) CoronaEnvironment.getCoronaActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		    // A type counts as connected if any of its entries is connected. Types other than WIFI
		    // and MOBILE are ignored, so with none connected both flags stay false.
		    for (NetworkInfo ni : netInfo) {
		        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
		            if (ni.isConnected())
		                haveConnectedWifi = true;
		        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
		            if (ni.isConnected())
		                haveConnectedMobile = true;
		    }
		    
		    boolean[] returnValues = new boolean[2];
		    returnValues[0] = haveConnectedWifi;
		    returnValues[1] = haveConnectedMobile;
		    
		    return returnValues;
		}
	}
	
	public class LuaIsNetworkAvailable implements NamedJavaFunction {

		@Override
		public String getName() {
			return "isFrameworkAvailable";
		}
		
		@Override
		public int invoke(LuaState L) {
			
			try
			{
				// Only checks that the class loads, so true says nothing about whether a network
				// is currently connected.
				Class.forName("android.net.ConnectivityManager");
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
