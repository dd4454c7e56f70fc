/*
 * Exposes a Facebook SDK bridge to Lua as the library fgextension.facebookmai: app activation and
 * event or purchase tracking, login, session restore, logout and app request dialogs.
 * initLuaBinding must run first, since it registers the functions and obtains the activity request
 * code that login hands to the SDK. Static fields are shared by every function object: the app id
 * set by init or login and read by onResumed, the request code, an init guard and a lazily built
 * event logger. Results reach Lua asynchronously, either as a "facebook" event sent through
 * Runtime:dispatchEvent or through a callback stored in the Lua registry.
 */
package com.qualetra.fgextension;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.facebook.AccessToken;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.qualetra.helper.StringPeek;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;

@SuppressWarnings({ "unused", "deprecation" })
public class FacebookMobileAppInstallsLuaBinding { 

	// Created on the first getInstance call and returned on every later call.
	private static FacebookMobileAppInstallsLuaBinding m_instance = null;
	// Null until init or login supplies an id; while it stays null, onResumed does nothing.
	private static String m_facebookAppID = null;
	// Code returned by registerActivityResultHandler in initLuaBinding and passed to each login's
	// OpenRequest, so the login result comes back to the handler registered there.
	private static int m_facebookRequestCode;
	// Makes init act only once; later init calls only log.
	private static boolean m_initialized = false;
	// Built on the first fbtrack or fbtrackpurchase call with the application context, then reused
	// by both.
	private static AppEventsLogger m_fbAppEventsLogger;
	private static String TAG = "ADSDK Facebook";

	public static FacebookMobileAppInstallsLuaBinding getInstance() {
		if (m_instance == null)
			m_instance = new FacebookMobileAppInstallsLuaBinding();
		
		return m_instance;
	}

	// Activates app event tracking again for the stored app id each time the runtime resumes.
	public void onResumed(CoronaRuntime runtime) {
		// Only activate once an app id is known
		if(m_facebookAppID != null) {
			AppEventsLogger.activateApp(CoronaEnvironment.getCoronaActivity(), m_facebookAppID);
			Log.d(TAG, "FacebookMobileAppInstallsLuaBinding onResume with AppID: " + StringPeek.showOnlyXFirstChars(m_facebookAppID, 5));
		}
	}

	// Create Lua library
	public void initLuaBinding(CoronaRuntime runtime) {

		// register builds the module table and leaves it on the stack, which is why exactly one
		// value is popped after it.
		LuaState luaState = runtime.getLuaState();
		luaState.register("fgextension.facebookmai", 
				new NamedJavaFunction[]{new LuaIsFrameworkAvailable(), 
					new LuaIsLoginAvailable(), 
					new LuaLogin(),
					new LuaRestoreSession(),
					new LuaLogout(), 
					new LuaSendRequest(),
					new LuaInit(),
					new LuaFBTrackPurchase(),
					new LuaFBTrack()});
		
		luaState.pop(1);


		// Results of the activities the Facebook SDK starts are routed to the active session; if
		// none exists, Lua gets a generic error event instead.
		m_facebookRequestCode = CoronaEnvironment.getCoronaActivity().registerActivityResultHandler(new CoronaActivity.OnActivityResultHandler() {
			@Override
			public void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data) {
				Session activeSession = Session.getActiveSession();
				if(activeSession != null) {
					activeSession.onActivityResult(activity, requestCode, resultCode, data);
				} else {
					sendErrorEvent("Facebook API call failed");
				}
			}
		});

	}

	// Stack trace: [Runtime] -> [Runtime, dispatchEvent] -> [Runtime, dispatchEvent, Runtime, {}];
	// the three setTable(-3) calls fill the table, call(2, 0) runs Runtime:dispatchEvent(event),
	// and pop(1) removes the leftover Runtime.
	private static void sendErrorEvent(final String errorMessage) {
		CoronaRuntimeTask task = new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
				L.getGlobal("Runtime");
				L.pushString("dispatchEvent");
				L.getTable(-2);
				L.pushValue(-2);
				L.newTable();
				L.pushString("name");
				L.pushString("facebook");
				L.setTable(-3);
				L.pushString("type");
				L.pushString("error");
				L.setTable(-3);
				L.pushString("errorMessage");
				L.pushString(errorMessage);
				L.setTable(-3);
				L.call(2, 0);
				L.pop(1);
			}
		};

		// The Lua work stays inside executeUsing, where it uses the LuaState of the runtime passed
		// in rather than the caller's state.
		CoronaExecuteWithSaveThread.createAndSendCoronaEvent(task);
	}
	
	public class LuaInit implements NamedJavaFunction {

		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
			
			// The app id is read from the top of the stack, so in init(id) it must be the last
			// argument; any other type only logs and returns no values.
			if(L.isString(-1)) {
				if(!m_initialized) {
					m_facebookAppID = L.toString(-1);
					
					AppEventsLogger.activateApp(CoronaEnvironment.getCoronaActivity(), m_facebookAppID);
					
					m_initialized = true;
					Log.d(TAG, "FacebookMobileAppInstallsLuaBinding initialized with AppID: " + StringPeek.showOnlyXFirstChars(m_facebookAppID, 5));
				} else {
					Log.d(TAG, "FacebookMobileAppInstallsLuaBinding already initialized. Skipping init");
				}
			} else {
				Log.d(TAG, "FacebookMobileAppInstallsLuaBinding  could not be initialized. Wrong or missing params");
			}

			return 0;
		}

	}
	
	public class LuaFBTrack implements NamedJavaFunction {
		
		@Override
		public String getName() {
			return "fbtrack";
		}
		
		@Override
		public int invoke(LuaState L) {
			// Only the topmost argument is read, e.g. fbtrack("level_done") logs the event
			// "level_done".
			if(L.isString(-1)) {
				final String eventName = L.toString(-1);
				
				if(m_fbAppEventsLogger != null) {
					Log.d(TAG, "FacebookMobileAppInstalls tracking event: " + eventName);
					
					m_fbAppEventsLogger.logEvent(eventName);
				} else {
					Log.d(TAG, "FacebookMobileAppInstalls tracking event with new Eventslogger: " + eventName);
					
					m_fbAppEventsLogger = AppEventsLogger.newLogger(CoronaEnvironment.getApplicationContext());
					m_fbAppEventsLogger.logEvent(eventName);
				}
						
				
			} else {
				Log.d(TAG, "FacebookMobileAppInstalls track could not be executed. Wrong or missing params");
			}
			
			return 0;
		}
	}
	
	public class LuaFBTrackPurchase implements NamedJavaFunction {
		
		@Override
		public String getName() {
			return "fbtrackpurchase";
		}
		
		@Override
		public int invoke(LuaState L) {
			// Arguments are taken from the top down: fbtrackpurchase(9.99, "EUR") gives -1 = "EUR"
			// and -2 = 9.99.
			if(L.isString(-1) && L.isNumber(-2)) {
				final String isoCode = L.toString(-1);
				final double value = L.toNumber(-2);
				
				// valueOf goes through Double.toString, so 9.99 becomes exactly 9.99 rather than
				// the long binary expansion of the double.
				final BigDecimal bigDecValue = BigDecimal.valueOf(value);
				// Currency.getInstance throws IllegalArgumentException for a code that is not ISO
				// 4217, and that happens before anything is logged.
				final Currency curr = Currency.getInstance(isoCode);
				
				if(m_fbAppEventsLogger != null) {
					Log.d(TAG, "FacebookMobileAppInstalls tracking purchase with isoCode " + isoCode + " and amount " + bigDecValue );
					
					m_fbAppEventsLogger.logPurchase(bigDecValue, curr);
				} else {
					Log.d(TAG, "FacebookMobileAppInstalls tracking purchase with isoCode and new Eventslogger " + isoCode + " and amount " + bigDecValue );
					
					m_fbAppEventsLogger = AppEventsLogger.newLogger(CoronaEnvironment.getApplicationContext());
					m_fbAppEventsLogger.logPurchase(bigDecValue, curr);
				}
			} else {
				Log.d(TAG, "FacebookMobileAppInstalls track purchase could not be executed. Wrong or missing params");
			}
			
			return 0;
		}
	}
	
	public class LuaSendRequest implements NamedJavaFunction {

		@Override
		public String getName() {
			return "sendRequest";
		}
		
		@Override
		public int invoke(LuaState L) {
			try {
				// -2 marks "no callback" and is checked again when the dialog completes; a real
				// function is copied and its registry reference stored instead.
				int listener = -2;
				if(L.isFunction(1)) {
					L.pushValue(1);
					listener = L.ref(LuaState.REGISTRYINDEX);
				}
				
				final Bundle params = new Bundle();
				// Every key and value of the table in argument 2 is copied into the Bundle as a
				// string, so the dialog gets, for example, {message = "hi"} as message=hi.
				if(L.isTable(2)) {
					int top = L.getTop();
					int index = 2;
					L.pushNil();
					while(L.next(index)) {
						// The key is read from a copy, as toString turns a number key into a string
						// in place, which next could no longer find.
						L.pushValue(-2);
						params.putString(L.toString(-1), L.toString(-2));
						L.pop(2);
					}
					// Anything left above the recorded top is popped, so the stack ends at the
					// same height it had before the loop.
					int n = L.getTop() - top;
					if(n > 0)
						L.pop(n);
				}
				
				final int callbackRef = listener;
				// The dialog is built and shown on the UI thread; invoke returns at once with no
				// values, and the result arrives later.
				CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							WebDialog requestsDialog = new WebDialog.RequestsDialogBuilder(CoronaEnvironment.getCoronaActivity(), 
									Session.getActiveSession(), 
									params).setOnCompleteListener(new WebDialog.OnCompleteListener() {

										@Override
										public void onComplete(Bundle values, FacebookException error) {
											if(error == null) {
												final String requestId = values.getString("request");
												final ArrayList<String> to = new ArrayList<String>();
			                                    // Recipients come back as keys to[0], to[1], ...;
			                                    // the scan stops at the first missing index.
			                                    for(int i = 0;;i++) {
			                                        String value = values.getString("to[" + i + "]");
			                                        if(value != null)
			                                            to.add(value);
			                                        else
			                                            break;
			                                    }
			                                    
			                                    CoronaRuntimeTask task = new CoronaRuntimeTask() {
													@Override
													public void executeUsing(CoronaRuntime runtime) {
														// -2 means no Lua callback was given
														if(callbackRef != -2) {
					                                        LuaState L = runtime.getLuaState();
					                                        // The callback is fetched and then its reference
					                                        // released, so each stored reference is used once.
					                                        L.rawGet(LuaState.REGISTRYINDEX, callbackRef);
					                                        L.unref(LuaState.REGISTRYINDEX, callbackRef);
					                                        
					                                        L.newTable();
					                                        L.pushString("name");
					                                        L.pushString("facebook");
					                                        L.setTable(-3);
					                                        
					                                        // A missing request id means the dialog closed
					                                        // without sending, and the callback gets type
					                                        // "error" with "Request cancelled".
					                                        if(requestId != null) {
						                                        L.pushString("type");
						                                        L.pushString("request");
						                                        L.setTable(-3);
						                                        
						                                        L.pushString("request");
						                                        L.pushString(requestId);
						                                        L.setTable(-3);
						                                        
						                                        if(to.size() > 0) {
						                                            L.pushString("to");
						                                            L.newTable();
						                                            
						                                            // The recipient table is keyed from 0, so two
						                                            // recipients appear in Lua as to[0] and to[1], not
						                                            // from 1.
						                                            int i = 0;
						                                            for(String requestTo : to) {
						                                                L.pushNumber(i++);
						                                                L.pushString(requestTo);
						                                                L.setTable(-3);
						                                            }
						                                            
						                                            L.setTable(-3);
						                                        }
					                                        } else {
		                                                        L.pushString("type");
		                                                        L.pushString("error");
		                                                        L.setTable(-3);
		                                                        
		                                                        L.pushString("errorMessage");
		                                                        L.pushString("Request cancelled");
		                                                        L.setTable(-3);
		                                                    }
					                                        
					                                        
					                                        // Stack is [callback, event], so this runs
					                                        // callback(event).
					                                        L.call(1, 0);
														}
													}
			                                    };
			                                    CoronaExecuteWithSaveThread.createAndSendCoronaEvent(task);
			                                    
											} else {
												String errorMsg;
												// Errors go to the global Runtime listener rather
												// than to the request callback.
												if(error instanceof FacebookOperationCanceledException) {
													errorMsg = "Request cancelled";
												} else {
													errorMsg = "Network Error";
												}
												
												sendErrorEvent(errorMsg);
											}
										}
								
							}).build();
							requestsDialog.show();
						} catch (Exception e) {
							sendErrorEvent("Could not send request.");
						}
					}
				});
			} catch (Exception e) {
				sendErrorEvent("Could not send request.");
			}
			return 0;
		}
	}
	
	public class LuaLogout implements NamedJavaFunction {

		@Override
		public String getName() {
			return "logout";
		}
		
		@Override
		public int invoke(final LuaState L) {
			// Closing clears the cached token; any exception is ignored, and Lua gets a "logout"
			// event even when no session existed.
			Session prevSession = Session.getActiveSession();
			if(prevSession != null){
				try {
					prevSession.closeAndClearTokenInformation();
				} catch (Exception e) {
					//silently discard error
				}
			}
			
			CoronaRuntimeTask task = new CoronaRuntimeTask() {
            	@Override
                public void executeUsing(CoronaRuntime runtime) {
                    LuaState L = runtime.getLuaState();
                    L.getGlobal("Runtime");
                    L.pushString("dispatchEvent");
                    L.getTable(-2);
                    L.pushValue(-2);
                    L.newTable();
                    L.pushString("name");
                    L.pushString("facebook");
                    L.setTable(-3);
                    L.pushString("type");
                    L.pushString("logout");
                    L.setTable(-3);
                    L.call(2, 0);
                    L.pop(1);
                }
            };
            
            CoronaExecuteWithSaveThread.createAndSendCoronaEvent(task);
			return 0;
		}
		
	}
	
	public class LuaRestoreSession implements NamedJavaFunction {

		@Override
		public String getName() {
			return "restoreSession";
		}
		
		@Override
		public int invoke(LuaState L) {
			// Expects restoreSession(token, expirationMillis[, permissions]); anything else sends
			// the error event "Wrong or missing params".
			if(L.isString(1) && L.isNumber(2)) {
				try {
					
					ArrayList<String> permissions = new ArrayList<String>();
					if(L.isTable(3)) {
						int top = L.getTop();
						int index = 3;
						L.pushNil();
						// Only the values of the permissions table are collected; its keys are
						// ignored.
						while(L.next(index)) {
							final String permission = L.toString(-1);
							permissions.add(permission);
							
	                        L.pop(1);
	                    }
	                    
	                    int n = L.getTop() - top;
	                    if(n > 0) {
	                        L.pop(n);
	                    }
					}
					
					// "basic_info" is always in the restored permission list, e.g. {"email"}
					// becomes ["email", "basic_info"].
					if(!permissions.contains("basic_info")) {
						permissions.add("basic_info");
					}
					// The number is cast to long and read as milliseconds since the epoch, so a
					// fraction is cut off.
					AccessToken accessToken = AccessToken.createFromExistingAccessToken(L.toString(1), 
							new Date((long)L.toNumber(2)), 
							null, 
							null, 
							permissions);
					// No status callback is given, so a successful restore dispatches no Lua
					// event; only an exception thrown here reaches Lua as an error.
					Session.openActiveSessionWithAccessToken(CoronaEnvironment.getCoronaActivity(), accessToken, null);
				} catch (Exception e) {
					sendErrorEvent("Could not restore session.");
				}
			} else {
				Log.d(TAG, "FacebookMobileAppInstallsLuaBinding restoreSession failed. Wrong or missing params");
				sendErrorEvent("Wrong or missing params");
			}
			
			return 0;
		}
	}
	
	public class LuaLogin implements NamedJavaFunction {
		@Override
		public String getName() {
			return "login";
		}
		
		@Override
		public int invoke(LuaState L) {
			if(L.isString(1)) {
				final String appId = L.toString(1);
				
				// Storing the id here also lets onResumed activate the app later, even if init was
				// never called.
				m_facebookAppID = appId;
				Log.d(TAG, "FacebookMobileAppInstallsLuaBinding login with AppID: " + StringPeek.showOnlyXFirstChars(m_facebookAppID, 5));
				
				try {
					final ArrayList<String> permissions = new ArrayList<String>();
					if(L.isTable(2)) {
	                    int top = L.getTop();
	                    int index = 2;
	                    L.pushNil();
	                    
	                    while(L.next(index)) {
	                        final String permission = L.toString(-1);
	                        permissions.add(permission);
	                        
	                        L.pop(1);
	                    }
	                    
	                    int n = L.getTop() - top;
	                    if(n > 0) {
	                        L.pop(n);
	                    }
	                }
					
					String[] permissionArray = permissions.toArray(new String[] {});

					Session.Builder sessionBuilder = new Session.Builder(CoronaEnvironment.getCoronaActivity())
					.setApplicationId(appId);

					Session session = sessionBuilder.build();
					// The session is made active before it opens, so the activity result handler
					// registered in initLuaBinding finds it when the login activity returns.
					Session.setActiveSession(session);
					
				    Session.OpenRequest sessionOpenRequest = new Session.OpenRequest(CoronaEnvironment.getCoronaActivity())
				    .setRequestCode(m_facebookRequestCode)
				    .setPermissions(permissionArray)
				    .setCallback(new Session.StatusCallback() {
						@Override
						public void call(Session session, SessionState state, Exception exception) {
							// Exactly one case is taken: an exception sends its message as an
							// error; an opened session with a non-empty token sends a "login"
							// event; a closed session sends "Login failed."; any other state, such
							// as opening, sends nothing.
							try {
								CoronaRuntimeTask task = null;
								
								if(exception != null) {
									sendErrorEvent(exception.getMessage());
								} else if (state.isOpened()
			                            && session.getAccessToken() != null
			                            && session.getAccessToken().isEmpty() == false) {
									
			                        final String token = session.getAccessToken();
			                        // The expiration reaches Lua as milliseconds since the epoch.
			                        final Date expiration = new Date(session.getExpirationDate().getTime());
	                        
			                        task = new CoronaRuntimeTask() {
										
										@Override
										public void executeUsing(CoronaRuntime runtime) {
											LuaState L = runtime.getLuaState();
		                                    L.getGlobal("Runtime");
		                                    L.pushString("dispatchEvent");
		                                    L.getTable(-2);
		                                    L.pushValue(-2);
		                                    L.newTable();
		                                    L.pushString("name");
		                                    L.pushString("facebook");
		                                    L.setTable(-3);
		                                    L.pushString("type");
		                                    L.pushString("login");
		                                    L.setTable(-3);
		                                    L.pushString("token");
		                                    L.pushString(token);
		                                    L.setTable(-3);
		                                    L.pushString("expiration");
		                                    L.pushNumber(expiration.getTime());
		                                    L.setTable(-3);
		                                    L.call(2, 0);
		                                    L.pop(1);
										}
									};
								
			                    }else if(state.isClosed()) {
			                    	sendErrorEvent("Login failed.");
			                    }
								
								if(task != null) {
									CoronaExecuteWithSaveThread.createAndSendCoronaEvent(task);
								}
							} catch (Exception e) {
								sendErrorEvent("Login failed.");
							}
						}
					});
					
					// With a publish permission among them the permissions are requested for
					// publishing; none, or read permissions only, are requested for reading.
					boolean publish = false;
					for(String permission : permissionArray) {
						// The loop runs over every entry without stopping early, so a single match
						// anywhere is enough: {"email", "publish_actions"} opens for publishing.
						publish |= permission != null && (permission.startsWith("publish") || permission.startsWith("manage"));
					}
					if(publish) {
						session.openForPublish(sessionOpenRequest);
					} else {
						session.openForRead(sessionOpenRequest);
					}
					
				} catch (Exception e) {
					sendErrorEvent("Login failed.");
				}
			} else {
				Log.d(TAG, "FacebookMobileAppInstallsLuaBinding login failed. Wrong or missing params");
				sendErrorEvent("Wrong or missing params");
			}
			
			return 0;
		}
	}
	
	public class LuaIsLoginAvailable implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isLoginAvailable";
		}

		@Override
		public int invoke(LuaState L) {
			// Reports true in every case; the availability of the SDK classes is not checked.
			L.pushBoolean(true);
			
			return 1;
		}

	}
	
	public class LuaIsFrameworkAvailable implements NamedJavaFunction {

		@Override
		public String getName() {
			return "isFrameworkAvailable";
		}

		@Override
		public int invoke(LuaState L) {
			//check whether our integration is using the right libary
			try {
				// Returns true only if this class can be loaded, i.e. the Facebook SDK build with
				// AppEventsLogger is on the classpath.
				Class.forName("com.facebook.AppEventsLogger");
				
				L.pushBoolean(true);
			} catch (ClassNotFoundException e) {
				L.pushBoolean(false);
			}
			
			return 1;
		}

	}

	
	public FacebookMobileAppInstallsLuaBinding() {

	}

}
