/*
 * Binds the Play Store's billing service and drives setup, inventory queries, purchases and
 * consumption through it. startSetup gathers every listener that asks while the bind is pending,
 * and setupFinished hands them all the one result and sets mSetupDone, which the query, purchase
 * and consume calls require. Queries and consumption are posted to the main looper and call the
 * service synchronously through service(), which turns a lost binding into a RemoteException. A
 * purchase holds the single async slot from launchPurchaseFlow until handleActivityResult or a
 * failure releases it. mInventory, the last inventory a query succeeded with, is updated by later
 * purchases, consumptions and already-owned refreshes.
 */
package com.qualetra.fgextension.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The app's in-app billing helper over the Play Store's billing service (API version 3).
 * Made with the app's base64 public key; startSetup binds the service, then the inventory can be
 * queried, purchases launched and consumed. Listeners are called on the main thread.
 * A purchase whose signature does not verify against the public key is never reported as
 * purchased nor kept as owned.
 */
public class IabHelper {
	static final String TAG = "IabHelper";

	// Billing response codes of the Play Store
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	// The helper's own result codes
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	static final int IABHELPER_MISSING_TOKEN = -1007;
	static final int IABHELPER_UNKNOWN_ERROR = -1008;

	/**
	 * Passed as the API version to every billing service call.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final String VENDING_PACKAGE = "com.android.vending";
	// the store answers SKU details for at most this many SKUs at a time
	static final int SKU_DETAILS_BATCH = 20;

	// Keys of the bundles and intents of the billing service
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	boolean mSetupDone = false;
	boolean mDisposed = false;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	// set while a setup is under way: everyone who asked for it hears its end
	List<OnIabSetupFinishedListener> mSetupListeners;
	/**
	 * Work posted here runs on the main thread's looper, so results reach listeners there and only
	 * after the posting method has returned.
	 */
	Handler mMainHandler = new Handler(Looper.getMainLooper());

	// the purchase flow under way, from launchPurchaseFlow to handleActivityResult
	boolean mAsyncInProgress = false;
	String mAsyncOperation = "";
	/**
	 * Only handleActivityResult compares against this; it is set just before the buy intent is
	 * started.
	 */
	int mRequestCode;
	String mPurchasingSku;
	OnIabPurchaseFinishedListener mPurchaseListener;

	// the last inventory handed out, kept current
	Inventory mInventory;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Binding and unbinding both go through this one context; the application context is taken
		// when there is one.
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the billing service and checks in-app billing is supported. Without the service the
	 * result is billing unavailable (3); a failed setup may be started again.
	 * @throws IllegalStateException when the helper is set up already
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		// mSetupDone only turns true on a successful result, so after a failed setup startSetup
		// may be called again.
		if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
		// A second call while a bind is pending joins the waiting list instead of binding twice;
		// two calls before the service connects mean both listeners hear the same result.
		if (mSetupListeners != null) {
			mSetupListeners.add(listener);
			return;
		}
		mSetupListeners = new ArrayList<OnIabSetupFinishedListener>();
		mSetupListeners.add(listener);
		logDebug("Starting in-app billing setup.");

		Intent intent = new Intent(BIND_ACTION);
		// Restricting the intent to the Play Store's package keeps any other app's service from
		// answering the bind.
		intent.setPackage(VENDING_PACKAGE);
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
		boolean bound = false;
		// No matching service means bindService is never tried and the setup fails as billing
		// unavailable.
		if (services != null && !services.isEmpty()) {
			mServiceConn = new ServiceConnection() {
				public void onServiceConnected(ComponentName name, IBinder service) {
					// A connection arriving after dispose is ignored, so a disposed helper never
					// gets a service back.
					if (mDisposed) return;
					logDebug("Billing service connected.");
					mService = IInAppBillingService.Stub.asInterface(service);
					// The support check's result is the setup result; this callback runs on the
					// main thread.
					setupFinished(checkBillingSupported());
				}

				public void onServiceDisconnected(ComponentName name) {
					logDebug("Billing service disconnected.");
					// mSetupDone stays true; later calls reach service(), which throws, and are
					// reported as remote exceptions.
					mService = null;
				}
			};
			bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
		if (!bound) {
			// Posted rather than called at once, so the listener hears the failure after
			// startSetup returns, as it would a success.
			mMainHandler.post(new Runnable() {
				public void run() {
					setupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device.", null));
				}
			});
		}
	}

	IabResult checkBillingSupported() {
		if (mService == null) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.", null);
		}
		try {
			int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				// A non-OK answer is passed on with the store's own code, such as 3 for billing
				// unavailable.
				return new IabResult(response, "Error checking for billing v3 support.", null);
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.", null);
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.", null);
		}
	}

	void setupFinished(IabResult result) {
		// A null list means the result was delivered already or the helper was disposed, so a
		// repeated onServiceConnected after a reconnect does not report setup twice.
		if (mDisposed || mSetupListeners == null) return;
		List<OnIabSetupFinishedListener> listeners = mSetupListeners;
		// Cleared before the listeners run, so a listener that restarts a failed setup begins a
		// new bind rather than joining this finished list.
		mSetupListeners = null;
		mSetupDone = result.isSuccess();
		if (!mSetupDone) {
			logError("Setup failed: " + result);
			// Unbinding on failure lets a retried startSetup bind afresh.
			unbind();
		}
		for (OnIabSetupFinishedListener l : listeners) {
			if (l != null) l.onIabSetupFinished(result);
		}
	}

	/**
	 * Queries the owned purchases and, if asked, the details of the given SKUs, then hands the
	 * inventory to the listener on the main thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		checkNotDisposed();
		checkSetupDone("queryInventory");
		mMainHandler.post(new Runnable() {
			public void run() {
				if (mDisposed) return;
				Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv);
					// SKU details are only asked for when the owned purchases came back without
					// error.
					if (result.isSuccess() && querySkuDetails) result = querySkuDetails(inv, moreSkus);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", null);
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", null);
				}
				// Only a successful query replaces mInventory; the listener still gets inv on
				// failure, possibly partly filled.
				if (result.isSuccess()) mInventory = inv;
				else logError("Inventory query failed: " + result);
				if (listener != null) listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	/** Adds the owned purchases whose signature verifies to the inventory. */
	IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
		// A null token asks for the first page; each page may hand back a token for the next.
		String continueToken = null;
		do {
			Bundle owned = service().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCodeFromBundle(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).", null);
			}
			ArrayList<String> purchaseData = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// The lists are parallel, the i-th signature belonging to the i-th purchase data, so
			// differing sizes cannot be paired.
			if (purchaseData == null || signatures == null || purchaseData.size() != signatures.size()) {
				return new IabResult(IABHELPER_BAD_RESPONSE, "getPurchases() answered without its lists.", null);
			}
			for (int i = 0; i < purchaseData.size(); i++) {
				// An unverifiable purchase is skipped but the query goes on and can still succeed.
				if (verifyPurchase(mSignatureBase64, purchaseData.get(i), signatures.get(i))) {
					// A JSONException from parsing the data leaves the whole query, and
					// queryInventoryAsync reports it as a bad response.
					inv.addPurchase(new Purchase(purchaseData.get(i), signatures.get(i)));
				} else {
					logError("Owned purchase left out, its signature does not verify: " + purchaseData.get(i));
				}
			}
			// getString gives null when the bundle has no token, which ends the loop.
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (continueToken != null && continueToken.length() > 0);
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.", null);
	}

	IabResult querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		ArrayList<String> skus = new ArrayList<String>();
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				// Nulls and duplicates are dropped while order is kept; ["a", "b", "a", null]
				// becomes ["a", "b"].
				if (sku != null && !skus.contains(sku)) skus.add(sku);
			}
		}
		// Asks in batches of SKU_DETAILS_BATCH; 45 SKUs go as 0 to 19, 20 to 39 and 40 to 44,
		// Math.min bounding the last.
		for (int from = 0; from < skus.size(); from += SKU_DETAILS_BATCH) {
			Bundle query = new Bundle();
			query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST,
					new ArrayList<String>(skus.subList(from, Math.min(skus.size(), from + SKU_DETAILS_BATCH))));
			Bundle details = service().getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
			int response = getResponseCodeFromBundle(details);
			// A failing batch ends the query; details from earlier batches stay in inv.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error querying SKU details.", null);
			}
			ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
			if (list == null) {
				return new IabResult(IABHELPER_BAD_RESPONSE, "getSkuDetails() answered without a detail list.", null);
			}
			for (String json : list) {
				// Details are keyed by product id, so a repeated id overwrites the earlier entry.
				inv.addSkuDetails(new SkuDetails(json));
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "SKU details loaded.", null);
	}

	/**
	 * Asks the store for the buy intent of the SKU and starts it for a result with requestCode;
	 * the activity hands the result to handleActivityResult. When the store refuses (e.g. item
	 * already owned, 7) the listener hears it at once.
	 * @throws IllegalStateException when another purchase flow is under way
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkNotDisposed();
		checkSetupDone("launchPurchaseFlow");
		// Throws IllegalStateException before any remote call if a purchase flow already holds the
		// slot.
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCodeFromBundle(buyIntentBundle);
			PendingIntent pendingIntent = null;
			if (response == BILLING_RESPONSE_RESULT_OK) {
				pendingIntent = (PendingIntent) buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				// An OK answer without a buy intent is treated as a bad response.
				if (pendingIntent == null) response = IABHELPER_BAD_RESPONSE;
			}
			if (response == BILLING_RESPONSE_RESULT_OK) {
				// Stored before the intent starts, because its result only arrives later through
				// handleActivityResult.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				mPurchasingSku = sku;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			// The store says the item is owned, so its purchase is pulled into mInventory; the
			// listener still hears the failure with code 7.
			if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) refreshOwnedPurchases();
			result = new IabResult(response, "Unable to buy item", sku);
		} catch (IntentSender.SendIntentException e) {
			// The exception comes after mPurchaseListener was set, so it is cleared to keep
			// handleActivityResult from finishing a flow that never started.
			mPurchaseListener = null;
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.", sku);
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.", sku);
		}
		// Every failing path releases the slot here; the started flow returned above and keeps it
		// until handleActivityResult.
		flagEndAsync();
		logError("Purchase of " + sku + " not started: " + result);
		if (listener != null) listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Finishes the purchase flow with the result of the buy intent.
	 * @return true when the result was for the purchase flow under way
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or with no flow under way, are left untouched so the
		// caller can route them elsewhere.
		if (mDisposed || mPurchaseListener == null || requestCode != mRequestCode) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		String sku = mPurchasingSku;
		mPurchaseListener = null;
		// The slot is released before the listener runs, so the listener may start another
		// purchase.
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		// resultCode is checked before this code, so a cancel is reported as such even when data
		// is null.
		int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCodeFromBundle(data.getExtras());
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled the purchase.", sku);
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase result code " + resultCode + ".", sku);
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) refreshOwnedPurchases();
			result = new IabResult(response, "Problem purchasing item.", sku);
		} else {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			try {
				if (purchaseData == null || signature == null) {
					result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Purchase data or signature missing.", sku);
				} else if (!verifyPurchase(mSignatureBase64, purchaseData, signature)) {
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + sku + ".", sku);
				} else {
					purchase = new Purchase(purchaseData, signature);
					// optString gives an empty string for a missing purchaseToken, so this length
					// check also covers its absence.
					if (purchase.getToken().length() == 0) {
						purchase = null;
						result = new IabResult(IABHELPER_MISSING_TOKEN, "Purchase has no token.", sku);
					} else {
						// Only the last inventory handed out is updated; with none yet, the
						// purchase reaches the listener alone.
						if (mInventory != null) mInventory.addPurchase(purchase);
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success", sku);
					}
				}
			} catch (JSONException e) {
				purchase = null;
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.", sku);
			}
		}
		if (purchase == null) logError("Purchase of " + sku + " failed: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Consumes an owned purchase so it can be bought again; the listener hears it on the main thread. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkNotDisposed();
		checkSetupDone("consume");
		mMainHandler.post(new Runnable() {
			public void run() {
				if (mDisposed) return;
				String sku = purchase.getSku();
				IabResult result;
				try {
					String token = purchase.getToken();
					// A purchase without a token cannot be named to the store, so no service call
					// is made.
					if (token == null || token.length() == 0) {
						result = new IabResult(IABHELPER_MISSING_TOKEN, "Can't consume " + sku + ": no token.", sku);
					} else {
						int response = service().consumePurchase(API_VERSION, mContext.getPackageName(), token);
						if (response == BILLING_RESPONSE_RESULT_OK) {
							// Removing by SKU keeps the last inventory in line with what the store
							// still counts as owned.
							if (mInventory != null) mInventory.erasePurchase(sku);
							result = new IabResult(response, "Successfully consumed sku " + sku, sku);
						} else {
							result = new IabResult(response, "Error consuming sku " + sku, sku);
						}
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + sku, sku);
				}
				if (listener != null) listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/** The store says an item is owned: take its owned purchases into the last inventory. */
	void refreshOwnedPurchases() {
		// Before any successful query there is no inventory to update.
		if (mInventory == null) return;
		try {
			// Runs synchronously on the caller's thread and only adds purchases; entries the store
			// no longer reports stay in the inventory.
			queryPurchases(mInventory);
		} catch (Exception e) {
			// Any failure is only logged; the caller goes on to report its own result.
			logError("Could not refresh owned purchases: " + e);
		}
	}

	void flagStartAsync(String operation) {
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	/** Ends the purchase flow under way, so another may start. */
	public void flagEndAsync() {
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	public void dispose() {
		logDebug("Disposing.");
		// After dispose every entry point that calls checkNotDisposed throws, handleActivityResult
		// returns false, and posted work that has not yet run drops out on mDisposed.
		mSetupDone = false;
		unbind();
		mDisposed = true;
		// Listeners waiting on a pending setup are dropped and never hear a result.
		mSetupListeners = null;
		mPurchaseListener = null;
	}

	void unbind() {
		if (mServiceConn != null) {
			try {
				mContext.unbindService(mServiceConn);
			} catch (IllegalArgumentException e) {
				logDebug("Billing service was not bound.");
			}
		}
		mServiceConn = null;
		mService = null;
	}

	IInAppBillingService service() throws RemoteException {
		// Read once, so the null check and the returned value cannot disagree if the field is
		// cleared in between.
		IInAppBillingService service = mService;
		if (service == null) throw new RemoteException("Billing service not connected.");
		return service;
	}

	void checkNotDisposed() {
		if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
	}

	void checkSetupDone(String operation) {
		if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	/** The store may leave the response code out when all went well. */
	int getResponseCodeFromBundle(Bundle b) {
		// A missing bundle, such as an activity result without extras, counts as a bad response.
		if (b == null) return IABHELPER_BAD_RESPONSE;
		Object o = b.get(RESPONSE_CODE);
		if (o == null) return BILLING_RESPONSE_RESULT_OK;
		// Integer or Long codes are both accepted; a Long 7 becomes 7 through intValue.
		if (o instanceof Integer || o instanceof Long) return ((Number) o).intValue();
		logError("Unexpected type for response code: " + o.getClass().getName());
		return IABHELPER_BAD_RESPONSE;
	}

	/**
	 * Checks the purchase data against its signature (SHA1withRSA) with the app's base64
	 * X.509 public key. No key, no data or no signature fails.
	 */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// An empty key or signature fails at once; empty signed data is not rejected here and goes
		// on to verification.
		if (base64PublicKey == null || base64PublicKey.length() == 0 || signedData == null
				|| signature == null || signature.length() == 0) {
			Log.e(TAG, "Purchase verification failed: missing key, data or signature.");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the UTF-8 bytes of the data exactly as the store sent them.
			sig.update(signedData.getBytes("UTF-8"));
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) return true;
			Log.e(TAG, "Purchase verification failed: signature does not match.");
		} catch (Exception e) {
			// Any exception in decoding, key building or verifying makes the purchase unverified.
			Log.e(TAG, "Purchase verification failed: " + e);
		}
		return false;
	}

	/** A description of a billing response code (0 to 8) or of one of the helper's own codes. */
	public static String getResponseDesc(int code) {
		// Store codes are matched as literals 0 to 8; the helper's own codes are the negative
		// constants.
		switch (code) {
			case 0: return "OK";
			case 1: return "user canceled";
			case 2: return "service unavailable";
			case 3: return "billing unavailable";
			case 4: return "item unavailable";
			case 5: return "developer error";
			case 6: return "error";
			case 7: return "item already owned";
			case 8: return "item not owned";
			case IABHELPER_REMOTE_EXCEPTION: return "remote exception";
			case IABHELPER_BAD_RESPONSE: return "bad response received";
			case IABHELPER_VERIFICATION_FAILED: return "purchase signature verification failed";
			case IABHELPER_SEND_INTENT_FAILED: return "send intent failed";
			case IABHELPER_USER_CANCELLED: return "user cancelled";
			case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "unknown purchase response";
			case IABHELPER_MISSING_TOKEN: return "missing token";
			case IABHELPER_UNKNOWN_ERROR: return "unknown error";
			// Unknown codes keep their number in the text, so a log line still shows what came
			// back.
			default: return "unknown response code " + code;
		}
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}

	void logError(String msg) {
		// Errors are always logged, whatever mDebugLog says.
		Log.e(TAG, "In-app billing error: " + msg);
	}
}
