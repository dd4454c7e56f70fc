/*
 * Keeps one shared instance that holds each Lua binding and forwards lifecycle calls to them by
 * method name through reflection. Each call... method looks up a public method with that name and
 * exact parameter types on every registered binding. It skips bindings that lack the method and
 * invokes the rest, printing failures instead of throwing. callMethodWithRuntime also stores the
 * runtime that getCoronaRuntime hands to the task dispatchers, so it must run before them.
 */
package com.qualetra.fgextension;

import android.content.Context;

import com.ansca.corona.CoronaRuntime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FGExtension {
	
	// ###############################################################################
	// ######################### Singleton stuff ##################################
	// ###############################################################################
	private static FGExtension m_instance = null;
	/**
	 * Filled by the constructor, so the first getInstance call populates it.
	 */
	private static List<Object> m_fgextensions;
	private CoronaRuntime m_Runtime = null;
	
	public static String m_senderID = null;
	
	/**
	 * The instance, and with it the binding list, is created on the first call.
	 */
	public static FGExtension getInstance(){
		if (m_instance == null){
			m_instance = new FGExtension();
			
		}
		return m_instance;
	}
	
	public FGExtension(){
		
		m_fgextensions = new ArrayList<Object>();
		// This is the registration order, but dispatch does not follow it because the methods pass
		// through a HashMap.
		m_fgextensions.add(ChartboostLuaBinding.getInstance());
		m_fgextensions.add(FlurryLuaBinding.getInstance());
		m_fgextensions.add(FilePathBinding.getInstance());
		m_fgextensions.add(NetworkConnectivityBinding.getInstance());
		m_fgextensions.add(GCMAndroidBinding.getInstance());
		m_fgextensions.add(SoftKeyboardAndroidBinding.getInstance());
		m_fgextensions.add(NativeTouchBinding.getInstance());
		m_fgextensions.add(AccountManagerBinding.getInstance());
		m_fgextensions.add(GoogleCloudSaveLuaBinding.getInstance());
		m_fgextensions.add(HasoffersLuaBinding.getInstance());
		m_fgextensions.add(FacebookMobileAppInstallsLuaBinding.getInstance());
		m_fgextensions.add(GooglePlayStoreBinding.getInstance());
		m_fgextensions.add(CrashReporting.getInstance());
		m_fgextensions.add(SponsorPayBinding.getInstance());
		m_fgextensions.add(AppsflyerBinding.getInstance());	
		m_fgextensions.add(HelpshiftLuaBinding.getInstance());
		
		System.out.println("FGExtension Constructor finished");
	}
	
	public CoronaRuntime getCoronaRuntime(){
		return m_Runtime;
	}
	
	public void callMethodWithRuntime(String methodname, CoronaRuntime runtime){
		// Stored before dispatch, so bindings that call getCoronaRuntime inside their method
		// already see this runtime.
		m_Runtime = runtime;
		System.out.println("calling method with CoronaRuntime: "+methodname);
		// Only methods taking exactly one CoronaRuntime parameter match.
		HashMap<Method, Object> methods_extension_map = this.getMethodForAllExtensions(methodname, CoronaRuntime.class);
		// HashMap iteration order is unspecified, so bindings are not invoked in list order.
		for(Method method : methods_extension_map.keySet()){
			this.callMethodWithParams(method, methods_extension_map.get(method), runtime);
		}
	}
	
	public void callMethodOnExtensions(String methodname){
		System.out.println("callMethodOnExtensions "+methodname);
		// No parameter types are given, so only zero-argument methods match.
		HashMap<Method, Object> methods_extension_map = this.getMethodForAllExtensions(methodname);
		for(Method method : methods_extension_map.keySet()){
			this.callMethodWithParams(method, methods_extension_map.get(method));
		}
	}
	
	public void callMethodWithApplicationContext(String methodname, Context context){
		System.out.println("calling method with ApplicationContext: "+methodname);
		// The parameter must be declared exactly as Context; a method declared with a subclass
		// such as Activity is not found.
		HashMap<Method, Object> methods_extension_map = this.getMethodForAllExtensions(methodname, Context.class);
		for(Method method : methods_extension_map.keySet()){
			this.callMethodWithParams(method, methods_extension_map.get(method), context);
		}
	}

	
	private void callMethodWithParams(Method method, Object reciever, Object... params){
		System.out.println("callMethodWithParams");
		// Exceptions thrown inside the target arrive wrapped in InvocationTargetException. Each
		// listed failure is printed, and the caller goes on to the next binding.
		try {
			method.invoke(reciever, params);
			System.out.println("invoked method");
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * getMethod finds public methods only, including inherited ones.
	 */
	private HashMap<Method, Object> getMethodForAllExtensions(String methodname, Class<?>... parameters){
		System.out.println("getMethodForAllExtensions: "+methodname);
		HashMap<Method, Object> returnMethodes = new HashMap<Method, Object>();
			
		for(int i = 0; i < m_fgextensions.size(); i++) {
			Object curExtension = m_fgextensions.get(i);
			try {
				Method extensionMethod = curExtension.getClass().getMethod(methodname, parameters);
				// Keyed by Method: if two bindings resolve to the same declared method, e.g. one
				// inherited from a shared superclass, the later binding replaces the earlier one
				// as receiver.
				returnMethodes.put(extensionMethod, curExtension);
				System.out.println(curExtension.getClass().getSimpleName()+ ": found method ");
			} catch (SecurityException e) {
				System.out.println(curExtension.getClass().getSimpleName()+ ": security exception ");
			} catch (NoSuchMethodException e) {
				// A binding without the method is left out of the map.
				System.out.println(curExtension.getClass().getSimpleName()+ ": no such method ");
			}
		}
		return returnMethodes;
	}
	
}
