/*
 * Exposes offer engagements from the SponsorPay SDK to Lua as fgextension.sponsorpay. start must
 * come first: it stores the Lua state and optional postback parameters, then starts the SDK on the
 * UI thread and keeps the returned credentials token. requestMBEOffers uses that token to ask for
 * an engagement and stores the offered Intent in mIntent. startMBEEngagement later launches that
 * Intent for a result. Lua callbacks are kept as registry references and run through callFunction
 * as runtime tasks.
 */
package com.qualetra.fgextension;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.mbe.SPBrandEngageClient;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;
import com.sponsorpay.utils.SponsorPayLogger;

import java.util.HashMap;
import java.util.Map;

public class SponsorPayBinding {
	private static String TAG = "SponsorPayBinding";
	private static SponsorPayBinding mInstance = null;

	/**
	 * The Lua state used for the final engagement result; start sets it and onResumed refreshes
	 * it.
	 */
	protected LuaState mLuaState;
	
	/**
	 * The Intent for the engagement screen, kept from the last offers-available result; it is
	 * cleared when no offers or an error are reported.
	 */
	private Intent mIntent;
	/**
	 * Returned by SponsorPay.start on the UI thread and passed to each offers request; it stays
	 * null until that runnable has run.
	 */
	private String credentialsToken;
	
    // custom post back variables
	private Map<String, String> mCustomPostBackParams = null;

	public void onResumed(CoronaRuntime runtime) {
		mLuaState = runtime.getLuaState();
	}
	
	public static SponsorPayBinding getInstance() {
		if (mInstance == null) {
			mInstance = new SponsorPayBinding();
		}

		return mInstance;
	}

	public void initLuaBinding(CoronaRuntime runtime) {
		LuaState L = runtime.getLuaState();

		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new LuaIsFrameworkAvailable(),
			new LuaStart(),
			new LuaRequestMBEOffers(),
			new LuaStartMBEEngagement(),
		};

		L.register("fgextension.sponsorpay", luaFunctions);
		L.pop(1);
	}
	
	/**
	 * Calls a Lua function stored in the registry with the given parameters.
	 */
	public static void callFunction(
			final LuaState L, final int functionHandle, final Object... params
	) {
		// -2 is Lua's LUA_NOREF, the value ref returns when there is nothing to store; no task is
		// posted for it.
		int LUA_NOREF = -2;
		if(functionHandle == LUA_NOREF)
			return;
		
		CoronaRuntimeTask task = new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				try {
					// Pushes the registered function, then each parameter in order, and calls it
					// with params.length arguments and no results. callFunction(L, ref, true,
					// false, "") calls the function with three arguments. Failures are printed,
					// not thrown.
					L.rawGet(LuaState.REGISTRYINDEX, functionHandle);
					
					for(Object param: params) {
						LuaHelper.push(L, param);
					}
					
					L.call(params.length, 0);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		
		CoronaExecuteWithSaveThread.createAndSendCoronaEvent(task);
	}
	
	
	/**
	 * startMBEEngagement(callback): the callback receives "STARTED" when the screen is launched,
	 * then later the engagement status or "ERROR".
	 */
	public class LuaStartMBEEngagement implements NamedJavaFunction {
        @Override
        public String getName() {
                return "startMBEEngagement";
        }

        @Override
        public int invoke(final LuaState L) {
        	if(!LuaHelper.validateSignature(L, "f")) {
        		Log.e(TAG, "Wrong luastack format. Skipping!");
        		return 0;
        	}
        	
        	// ref pops the function from the top of the stack, stores it in the registry and
        	// returns its reference.
        	final int callback = L.ref(LuaState.REGISTRYINDEX);
        	
        	// Without an intent from an earlier offers-available result, the callback is never
        	// called, and its reference is released.
        	final Intent intent = mIntent;
        	if(intent == null) {
        		Log.e(TAG, "No Engagement available");
        		L.unref(LuaState.REGISTRYINDEX, callback);
        		return 0;
        	}
        	
        	/**
        	 * The result handler for onActivityResult.
        	 */
        	class ResultHandler implements CoronaActivity.OnActivityResultHandler {
        		/* The callback function where to store the engagement result */
        		protected int callback;
        		/* The request code returned by registerActivityResultHandler */
        		protected int registeredRequestCode = -1;
        		
        		@Override
        		public void onHandleActivityResult(
        				CoronaActivity activity, int requestCode, int resultCode, Intent data
				) {
        			Log.d(TAG, "in result handler with " + registeredRequestCode 
        					+ " and " + requestCode);
        			
        			String engagementResult = "ERROR";
        			// The status extra is read only for RESULT_OK under the request code this
        			// handler registered; any other result reports "ERROR".
        			if(resultCode == Activity.RESULT_OK
        					&& registeredRequestCode == requestCode) {
        				engagementResult = data.getStringExtra("ENGAGEMENT_STATUS");
        			}
        			
        			// The handler removes itself, so it reports one result per engagement.
        			activity.unregisterActivityResultHandler(this);
        			
        			// Uses mLuaState, the state saved by start or onResumed, rather than the L of
        			// this call.
        			callFunction(mLuaState, callback, engagementResult);
        		}
        	}
        	
        	ResultHandler resultHandler = new ResultHandler();
        	resultHandler.callback = callback;
        	final int requestCode = CoronaEnvironment.getCoronaActivity()
        			.registerActivityResultHandler(resultHandler);
        	// The request code is known only after registering, so it is stored in the handler
        	// afterwards and also passed to startActivityForResult.
        	resultHandler.registeredRequestCode = requestCode;
        	
        	
        	CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			CoronaEnvironment.getCoronaActivity()
        				.startActivityForResult(intent, requestCode);
        			
        			callFunction(L, callback, "STARTED");
        		}
        	});    	
        	
        	return 0;
        }
	}
	
	
	public class LuaRequestMBEOffers implements NamedJavaFunction {
        @Override
        public String getName() {
                return "requestMBEOffers";
        }

        @Override
        public int invoke(final LuaState L) {
        	
        	if(!LuaHelper.validateSignature(L, "f")) {
        		Log.e(TAG, "Wrong luastack format. Skipping!");
        		return 0;
        	}
        	
        	// The listener function is held as a registry reference and receives (success,
        	// offersAvailable, message): true, true, "" when there are offers; true, false, ""
        	// when there are none; false, false and the error text on failure.
        	final int mbeListener = L.ref(LuaState.REGISTRYINDEX);
        	
        	
        	// Create a variable for an MBE listener that translates
        	// java callbacks into Lua function calls
        	final SPBrandEngageRequestListener jMBEListener = new SPBrandEngageRequestListener() {
				@Override
				public void onSPBrandEngageOffersAvailable(Intent intentForSPBrandEngageActivity) {
					Log.d(TAG, "SPBrandEngage - intent available");
					mIntent = intentForSPBrandEngageActivity;
					callFunction(L, mbeListener, true, true, "");
				}
				
				@Override
				public void onSPBrandEngageOffersNotAvailable() {
					Log.d(TAG, "SPBrandEngage - no offers for the moment");
					mIntent = null;
					callFunction(L, mbeListener, true, false, "");
				}
				
				@Override
				public void onSPBrandEngageError(String errorMessage) {
					Log.d(TAG, "SPBrandEngage - an error occurred:\n"+errorMessage);
					mIntent = null;
					callFunction(L, mbeListener, false, false, errorMessage);
				}
        	};
        	
        	// request the offers on the ui thread
        	CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Uses the token from start and the postback map, which stays null unless
					// start received a non-empty URL.
					SponsorPayPublisher.getIntentForMBEActivity(
	        			credentialsToken, CoronaEnvironment.getCoronaActivity(),
	        			jMBEListener, null, mCustomPostBackParams, null
	        		);
				}
			});
        	
        	return 0;
        }	
	}
	
	public class LuaStart implements NamedJavaFunction {
        @Override
        public String getName() {
                return "start";
        }

        @Override
        public int invoke(final LuaState L) {
        	SponsorPayLogger.enableLogging(true);

        	// Expects start(appId, userId, postbackURL) as the last three arguments; checkString
        	// raises a Lua error if any of them is not a string.
        	final String appId = L.checkString(-3);
			final String userId = L.checkString(-2);
			final String postbackURL = L.checkString(-1);
            
            mLuaState = L;
            
            // An empty URL leaves mCustomPostBackParams as it was; otherwise it is replaced by a
            // map whose single key pub0 holds the URL.
            if (!postbackURL.equals("")) {
                mCustomPostBackParams = new HashMap<String, String>();
                mCustomPostBackParams.put("pub0", postbackURL);
            }
            	        
            try {
            	// start SponsorPay on the UI thread
	            CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The SDK's reward notifications are turned off before it starts.
						SPBrandEngageClient.INSTANCE.setShowRewardsNotification(false);
						credentialsToken = SponsorPay.start(appId, userId, null, CoronaEnvironment.getCoronaActivity());
			            Log.d(TAG,"started with "+appId+" "+userId+" "+postbackURL);
					}
				});
            }
            catch (RuntimeException e) {
            	Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return 0;
        }
	}

	public class LuaIsFrameworkAvailable implements NamedJavaFunction {
        @Override
        public String getName() {
                return "isFrameworkAvailable";
        }

        @Override
        public int invoke(LuaState L) {
                try {
                        // Pushes one boolean telling whether the SponsorPay class can be loaded;
                        // any exception, not only ClassNotFoundException, gives false.
                        Class.forName("com.sponsorpay.SponsorPay");
                        L.pushBoolean(true);
                } catch (Exception e) {
                        L.pushBoolean(false);
                }

                return 1;
        }
	}
	

}
