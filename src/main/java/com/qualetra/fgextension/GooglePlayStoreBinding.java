/*
 * Exposes Google Play in-app billing to Lua through a singleton that registers five functions
 * (isFrameworkAvailable, canMakePurchases, init, purchase, loadProducts). The calls must come in
 * order: init builds the IabHelper and stores the Lua callbacks, and loadProducts queries the
 * inventory and keeps it in mCurrentInventory. After that, purchase either consumes an item the
 * inventory already owns or launches the purchase flow. A finished purchase goes from the purchase
 * listener to purchaseFinishedWorker, then to consumption, then to callTransactionHandler. That
 * method builds the event and calls the Lua handler inside a CoronaRuntimeTask. The functions
 * share m_luaState, m_transactionHandler, mCurrentSku, mCurrentInventory and the static flags.
 */
package com.qualetra.fgextension;

import android.content.Intent;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.qualetra.fgextension.purchasing.IabHelper;
import com.qualetra.fgextension.purchasing.IabResult;
import com.qualetra.fgextension.purchasing.Inventory;
import com.qualetra.fgextension.purchasing.Purchase;
import com.qualetra.fgextension.purchasing.SkuDetails;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GooglePlayStoreBinding {
	
	static final String TAG = "GooglePlayStoreBinding";
	
	private static GooglePlayStoreBinding m_instance = null;
	private static boolean m_initialized = false;
	private static boolean m_canMakePurchases = true;
	/**
	 * Matches Lua's own LUA_NOREF value, so m_transactionHandler starts out as "no callback
	 * registered" until init stores a registry reference.
	 */
	private static int LUA_NOREF = -2;
	
	private int m_transactionHandler = LUA_NOREF;
	private LuaState m_luaState = null;
	
	private IabHelper mHelper = null;
	private Inventory mCurrentInventory = null;

	private String mCurrentSku = null;
	
	
	public static GooglePlayStoreBinding getInstance() {
		if (m_instance == null) {
			m_instance = new GooglePlayStoreBinding();
		}
		
		return m_instance;
	}
	
	
	
	public void onCreate() {
		Log.d(TAG, "onCreate()");
	}
	
	/**
	 * Disposes the helper and clears the singleton and the init flag, so the next runtime must
	 * call init again to build a new IabHelper. m_canMakePurchases is static and keeps its last
	 * value.
	 */
	public void onExiting(CoronaRuntime runtime) {
		Log.d(TAG, "onExiting()");
		if (mHelper != null) mHelper.dispose();

		m_instance = null;
		m_initialized = false;
	}
	
	public void setCoronaActivity(CoronaActivity activity) {
		Log.d(TAG, "setCoronaActivity()");
	}
	
	void complain(String message) {
	    Log.e(TAG, "**** Error: " + message);
	}
	
	
	public void initLuaBinding(CoronaRuntime runtime) {	
		LuaState L = runtime.getLuaState();
		
		//Initialise the library with extension functions
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
				new LuaIsFrameworkAvailable(),
				new LuaCanMakePurchases(),
				new LuaInitGooglePlayStore(),
				new LuaPurchase(),
				new LuaLoadProducts()};
		
		L.register("fgextension.googleplaystore", luaFunctions);
		// register leaves the new module table on the Lua stack; popping it keeps the stack
		// balanced for the caller.
		L.pop(1);
	}
	
	boolean verifyDeveloperPayload(Purchase p) {
		// the payload is read but not checked; every purchase is accepted
		p.getDeveloperPayload();
		return true;
	}
	
	/**
	 * consumeAsync is started on the UI thread. An exception there is only printed, so Lua then
	 * receives no transaction event for this purchase.
	 */
	private void consumer(final Purchase purchase) {
		//ask google to consume, on the UI thread
        
        Runnable r = new Runnable() {
			
			@Override
			public void run() {
				try {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} catch(Exception e) {
						e.printStackTrace();
				}
				
			}
		};
		CoronaActivity cactivity = CoronaEnvironment.getCoronaActivity();
		cactivity.runOnUiThread(r);
	}
	
	/**
	 * Can be called from a billing callback thread, so the event is built and the Lua handler is
	 * called inside a CoronaRuntimeTask rather than directly. Exceptions inside the task are
	 * printed and not passed on.
	 */
	public void callTransactionHandler(final IabResult result, final Purchase purchase) {
		CoronaRuntimeTask task = new CoronaRuntimeTask() {
			public void executeUsing(CoronaRuntime runtime) {
				try {
					HashMap<String, Object> scopedEvent = new HashMap<String, Object>();
					HashMap<String, Object> token = new HashMap<String, Object>();
	
					/**
					 * 0     = billing result OK
					 * 1     = user canceled (billing response)
					 * -1005 = user cancelled (IabHelper)
					 * anything else is reported as failed
					 */
					switch(result.getResponse()) {
						case 0:
							token.put("state", "purchased");
							// Wraps the single order in an orders array; an original JSON of
							// {"orderId":"a"} becomes {"orders":[{"orderId":"a"}]}.
							token.put("receipt", "{\"orders\":[" + purchase.getOriginalJson() + "]}");
							token.put("signature", purchase.getSignature());
							token.put("identifier", purchase.getOrderId());
							token.put("date", purchase.getPurchaseTime().toString());
							token.put("errorType", result.getMessage());
							token.put("errorString", result.toString());
							break;
						case 1:
						case -1005:
							token.put("state", "cancelled");
							break;
						default:
							token.put("state", "failed");
							// In the failed case errorType holds the numeric response code, while
							// in the purchased case it holds the result message.
							token.put("errorType", result.getResponse());
							token.put("errorString", result.getMessage());
							break;
					}
					
					// The identifier comes from the last sku passed to purchase, not from the
					// Purchase object, so cancelled and failed events carry it even when purchase
					// is null.
					token.put("productIdentifier", mCurrentSku);
					scopedEvent.put("transaction", token);
					
					LuaHelper.callFunction(m_luaState, m_transactionHandler, scopedEvent);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		};
		CoronaExecuteWithSaveThread.createAndSendCoronaEvent(task);
	}
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
    = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            mHelper.flagEndAsync();

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                
                // 7 = item already owned: take the purchase from the inventory
                if (result.getResponse() == 7) {
    		    	// The purchase is taken from the inventory loaded by loadProducts, so
    		    	// purchaseFinishedWorker consumes the already owned item as if it had just
    		    	// been bought.
    		    	purchase = mCurrentInventory.getPurchase(result.affectedSku());
    		    }
            }
            
            purchaseFinishedWorker(result, purchase);
        }
    };
    
    /**
     * Only a null purchase reports straight to Lua, with the result as given (cancelled or
     * failed). A purchase that passes the payload check is reported only after consumption
     * succeeds, and a failed check sends Lua nothing.
     */
    public void purchaseFinishedWorker(IabResult result, Purchase purchase) {
    	if (purchase == null) {
            complain("Error purchasing. No purchase?!?.");
            callTransactionHandler(result, purchase);
         } else if (!verifyDeveloperPayload(purchase)) {
             complain("Error purchasing. Authenticity verification failed.");
         } else {
             Log.d(TAG, "Purchase successful, starting consumption");
             // successful purchase
             consumer(purchase);
         }
    }
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                // successfully consumed, report the transaction to lua
                Log.d(TAG, "Consumption successful. Provisioning.");
                
                // The consumption result is passed on, so a successful consume (response 0)
                // produces a "purchased" event for this purchase.
                callTransactionHandler(result, purchase);
            }
            else {
                // A failed consumption is only logged; the Lua transaction handler is not called.
                complain("Error while consuming: " + result);
            }
             Log.d(TAG, "End consumption flow.");
        }
    };
	
    /**
     * Calls startSetup again and treats IllegalStateException as "setup already done", running
     * successRunner at once on the calling thread. successRunner must be non-null, while
     * failRunner may be null, as purchase passes it.
     */
    void ensureIABisSetUp(final Runnable successRunner, final Runnable failRunner) {	
    	try {
    		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
    			public void onIabSetupFinished(IabResult result) {
    				Log.d(TAG, "Setup finished.");
                
    				if (!result.isSuccess()) {
    					// Oh noes, there was a problem.
    					complain("Problem setting up in-app billing: " + result);
                        
    					// Makes later canMakePurchases calls from Lua return false until a setup
    					// succeeds.
    					m_canMakePurchases = false;
    	            
    					if (failRunner != null) failRunner.run();
                        
    				} else {
    					m_canMakePurchases = true;
    					successRunner.run();
    				}            
    			}
    		});
    	} catch(java.lang.IllegalStateException e) {
    		// setup already done
    		successRunner.run();
    	}
    }
	
	
	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * 
	 * LUA FUNCTIONs
	 * 
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
	
	
	
	/** ============================================================================
	 * CanMakePurchases()
	 * 
	 * is able to make purchases?
	 */
	public class LuaCanMakePurchases implements NamedJavaFunction {

		
		@Override
		public String getName() {
			return "canMakePurchases";
		}

		@Override
		public int invoke(LuaState L) {			
			try {
				// Reports the flag set by the last setup result, which is true before any setup
				// has failed.
				L.pushBoolean(m_canMakePurchases);
			} catch(Exception e) {
				L.pushBoolean(false);
			}
			return 1;
		}
		
	}
	
	/** ============================================================================
	 * IsFrameworkAvailable()
	 * 
	 * Is the framework on that device available?
	 */
	public class LuaIsFrameworkAvailable implements NamedJavaFunction {
		
		@Override
		public String getName() {
			return "isFrameworkAvailable";
		}

		@Override
		public int invoke(LuaState L) {	
			
			try {
				// Always pushes true; no device check is made here.
				L.pushBoolean(true);
				
			} catch(Exception e) {
				L.pushBoolean(false);
			}
			return 1;
		}
		
	}
	
	/** ============================================================================
	 * 
	 * init(String publicKey, transactionCallback, initCallback)
	 */
	public class LuaInitGooglePlayStore implements NamedJavaFunction {		
		
		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
			
			// Expects the arguments (publicKey string, transaction function, init function), in
			// that order on the stack.
			if (!LuaHelper.validateSignature(L, "sff")) {
				Log.e(TAG, "Wrong luastack format. Skipping!");
			} else {
				

				if (!m_initialized) {

					m_luaState = L;
					// L.ref pops the top value, so with the stack [key, transactionCB, initCB] the
					// first ref takes initCB and the second takes transactionCB. That leaves the
					// key at the top for toString.
					final int initCB = L.ref(LuaState.REGISTRYINDEX);
					m_transactionHandler = L.ref(LuaState.REGISTRYINDEX);
					String base64EncodedPublicKey = L.toString(L.getTop());
					
					//start initializing our IAB helper
					CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
					mHelper = new IabHelper(activity, base64EncodedPublicKey);
					mHelper.enableDebugLogging(true);

					Log.d(TAG, "Starting setup.");
					mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			            public void onIabSetupFinished(final IabResult result) {
			                Log.d(TAG, "Setup finished.");
			            	
			                CoronaRuntimeTask task = new CoronaRuntimeTask() {
			            		public void executeUsing(CoronaRuntime runtime) {
			            			try {
					            		if (!result.isSuccess()) {
					            			// Oh noes, there was a problem.
					            			m_canMakePurchases = false;
					            			complain("Problem setting up in-app billing: " + result);
					            		}		
					            		
					            		// The init callback is called and its reference released
					            		// whether setup succeeded or not; Lua can tell the two
					            		// apart only through canMakePurchases.
					            		LuaHelper.callAndUnrefFunction(m_luaState, initCB);
			            			} catch(Exception e) {
			            				e.printStackTrace();
			            			}
			            			
			            		}
			            	};
			            	CoronaExecuteWithSaveThread.createAndSendCoronaEvent(task);
			            }
			        });
					
					
					// Set right after setup starts, not when it finishes, so purchase and
					// loadProducts are accepted before the setup callback has run.
					m_initialized = true;
					
				} else {
					/*
					 * init has been called multiple times.
					 */
					Log.d(TAG, "GooglePlayStore already initialized. Skipping init");
					
					//just call the callback, fake a success.
					final int initCB = L.ref(LuaState.REGISTRYINDEX);

					CoronaRuntimeTask task = new CoronaRuntimeTask() {
	            		public void executeUsing(CoronaRuntime runtime) {
	            			try {
	            				LuaHelper.callAndUnrefFunction(m_luaState, initCB);
			            	} catch(Exception e) {
			            		e.printStackTrace();
			            	}
	            		}
	            	};
	            	CoronaExecuteWithSaveThread.createAndSendCoronaEvent(task);
				}
			
			}
			
			return 0;
		}
		
	}
	
	/** ============================================================================
	 * Purchase (product)
	 * 
	 * Purchases a product
	 */
	public class LuaPurchase implements NamedJavaFunction, CoronaActivity.OnActivityResultHandler {		

		
		@Override
		public String getName() {
			return "purchase";
		}

		@Override
		public int invoke(LuaState luastate) {
			
			if (!LuaHelper.validateSignature(luastate, "t")) {
				Log.e(TAG, "Wrong luastack format. Skipping!");
			} else {
				if (!m_initialized) {
					Log.d(TAG, "not initialized yet. Can't purchase.");
				} else {
					// The Lua state is replaced on every call, and callTransactionHandler later
					// uses this state.
					m_luaState = luastate;	
									
					//first element = pid
					List<String> pidlist = LuaHelper.getStringArrayFromStack(luastate);
	
					// Only the first entry of the table is used; an empty table makes get(0)
					// throw.
					mCurrentSku = pidlist.get(0);
					
					ensureIABisSetUp(new Runnable() {
						public void run() {
							Log.d(TAG, "Checking if sku is already owned...");
							
							// Reads the inventory stored by loadProducts, so loadProducts must
							// have succeeded before purchase is called.
							if (mCurrentInventory.hasPurchase(mCurrentSku)) {
								Log.d(TAG, "Sku is already owned!");
								consumer(mCurrentInventory.getPurchase(mCurrentSku));
							} else {
								Log.d(TAG, "Sku is not owned yet!");
								CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
						        
						        // Register/listen for activity results on this object
								//  so that onHandleActivityResult() gets called.
								if (activity != null) {
									// The request code returned here is the one given to
									// launchPurchaseFlow, which routes the activity result back to
									// onHandleActivityResult.
									int nReqCode = activity.registerActivityResultHandler(LuaPurchase.this);
									mHelper.launchPurchaseFlow(activity, mCurrentSku, nReqCode, mPurchaseFinishedListener, "insertdeveloperpayloadhere");
								}
							}						
						}
					}, null);
				}
			}
			
			return 0; // No return values
		}

		@Override
		public void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data) {
                // gets called when the purchase finishes
                Log.d(TAG, "onHandleActivityResult(" + requestCode + "," + resultCode + "," + data);
                if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    Log.d(TAG, "onActivityResult handled by IABUtil.");
                }
				
		// The handler is unregistered after each result, so every purchase registers it again and
		// gets a fresh request code.
		activity.unregisterActivityResultHandler(this);
			
		}

		
	}
	
	
	/** ============================================================================
	 * loadProducts (product ids, callback)
	 * 
	 * Loads the details of the given products and keeps the inventory,
	 * which purchase() relies on.
	 */
	public class LuaLoadProducts implements NamedJavaFunction {
		

		/**
		 * One field per function object: each call overwrites it, so if a second loadProducts
		 * starts before the first finishes, both results go to the newest callback.
		 */
		private int m_loadProductsHandler = 0;
	
		@Override
		public String getName() {
			return "loadProducts";
		}

		@Override
		public int invoke(LuaState L) {
		
			
			// Expects (table of product ids, callback).
			if (!LuaHelper.validateSignature(L, "tf")) {
				Log.e(TAG, "Wrong luastack format. Skipping!");
			} else {
				if (!m_initialized) {
					Log.d(TAG, "not initialized yet. Can't load products.");
				} else {
					m_luaState = L;
					
					Log.d(TAG, "Load Products...");
					// Pops the callback from the top, leaving the id table at the top for
					// getStringArrayFromStack.
					m_loadProductsHandler = L.ref(LuaState.REGISTRYINDEX);

					//hold table of pids
					final List<String> pidlist = LuaHelper.getStringArrayFromStack(L);
					
						/*
						 * Load Products Finished (loadProductsListener)
						 * 
						 * Loads Products and pushes them to lua
						 */
					final IabHelper.QueryInventoryFinishedListener loadProductsListener = new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
							Log.d(TAG, "Load products finished.");
						                
							// On failure the Lua callback is not called and the previous inventory
							// is kept.
							if (result.isFailure()) {
								// handle error here
								complain("Failed to query inventory: " + result);
							} else {					
					        	
					        	CoronaRuntimeTask task = new CoronaRuntimeTask() {
									public void executeUsing(CoronaRuntime runtime) {
										try {
											Log.d(TAG, "Dispatching load products event.");
											HashMap<String, Object> scopedEvent = new HashMap<String, Object>();
											ArrayList<HashMap<String, Object>> products = new ArrayList<HashMap<String, Object>>();
	
											List<SkuDetails> skus = inventory.getAllSkuDetails();
											
											for (int i=0; i<skus.size(); i++) {
												HashMap<String, Object> token = new HashMap<String, Object>();
												token.put("title", skus.get(i).getTitle());
												token.put("productIdentifier", skus.get(i).getSku());
												token.put("description", skus.get(i).getDescription());
												token.put("localizedPrice", skus.get(i).getPrice());
												// Converts micro units to currency units; 990000
												// micros gives a price of 0.99.
												token.put("price", skus.get(i).getPriceAmountMicros() / 1000000d);
												token.put("isoCode", skus.get(i).getCurrencyCode());
												
												Log.d(TAG, "ISOCODE: " + skus.get(i).getCurrencyCode());
												
												products.add(token);
											}
											
											scopedEvent.put("products", products);	
											
											LuaHelper.callFunction(m_luaState, m_loadProductsHandler, scopedEvent);
										} catch(Exception e) {
											e.printStackTrace();
										}
										
									}
								};
								CoronaExecuteWithSaveThread.createAndSendCoronaEvent(task);
								
								
								Log.d(TAG, "Load products was successful.");
								
								// The inventory is stored only on success. purchase reads it for
								// ownership checks and loads owned purchases from it.
								mCurrentInventory = inventory;
							}
						}
					};
					
					ensureIABisSetUp(new Runnable() {
						public void run() {
				                // Get details of all SKUs and perform actions asynchronously when
				                // the data is available.
				        	try {
					            Log.d(TAG, "calling queryInventoryAsync - cb loadProductsListener");
				        		mHelper.queryInventoryAsync(true, pidlist, loadProductsListener);
				        	} catch (Exception e) {
			        			Log.d(TAG, "Load products was not successful. " + e.toString());
				        	}
						}
					}, new Runnable() {

						@Override
						public void run() {
							try {
								// If setup fails, only an error is logged and the Lua callback
								// never runs.
								complain("Could not load Products, nothing will be returned.");
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					});
					
				}
			}
			return 0;
		}
		
	}
}
