// Stand-in for the Play Store's in-app billing service, API version 3 (outside code, not served):
// a plain service over the catalogue in catalogue.tsv beside it. It gives details for the SKUs it
// sells and none for others, lists what it has recorded as owned, consumes what is owned, and is
// unpaid: it takes no payment and holds no signing key, so every buy intent ends with the user
// cancelling. Only code among the tests may make it paid (by overriding signPurchase).
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class PlayStoreBillingService extends Service {
	static final String TAG = "InAppBillingService";
	/** Action of the buy intents: the store's buy screen. */
	public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

	static final int OK = 0;
	static final int USER_CANCELED = 1;
	static final int BILLING_UNAVAILABLE = 3;
	static final int ITEM_UNAVAILABLE = 4;
	static final int DEVELOPER_ERROR = 5;
	static final int ITEM_ALREADY_OWNED = 7;
	static final int ITEM_NOT_OWNED = 8;
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	// sku -> {sku, title, description, price, currency}
	private final Map<String, String[]> mCatalogue = readCatalogue();
	// package -> sku -> {purchase data, signature, token}
	private final Map<String, Map<String, String[]>> mOwned = new HashMap<>();
	private int mOrders = 0;
	private int mBuyRequests = 0;

	private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			Log.d(TAG, "isBillingSupported(" + apiVersion + ", " + packageName + ", " + type + ")");
			return check(apiVersion, packageName, type);
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
			Log.d(TAG, "getSkuDetails(" + packageName + ", " + skus + ")");
			Bundle answer = new Bundle();
			int response = check(apiVersion, packageName, type);
			if (response == OK && skus == null) response = DEVELOPER_ERROR;
			answer.putInt(RESPONSE_CODE, response);
			if (response != OK) return answer;
			ArrayList<String> details = new ArrayList<>();
			for (String sku : skus) {
				String[] item = mCatalogue.get(sku);
				if (item != null) details.add(detailsJson(item));
			}
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Log.d(TAG, "getBuyIntent(" + packageName + ", " + sku + ", " + developerPayload + ")");
			Bundle answer = new Bundle();
			int response = check(apiVersion, packageName, type);
			if (response == OK && !mCatalogue.containsKey(sku)) response = ITEM_UNAVAILABLE;
			if (response == OK && owned(packageName).containsKey(sku)) response = ITEM_ALREADY_OWNED;
			answer.putInt(RESPONSE_CODE, response);
			if (response != OK) return answer;
			Intent buy = new Intent(ACTION_BUY).setPackage("com.android.vending")
					.putExtra("packageName", packageName).putExtra("sku", sku)
					.putExtra("developerPayload", developerPayload);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayStoreBillingService.this,
					++mBuyRequests, buy, PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Log.d(TAG, "getPurchases(" + packageName + ")");
			Bundle answer = new Bundle();
			int response = check(apiVersion, packageName, type);
			answer.putInt(RESPONSE_CODE, response);
			if (response != OK) return answer;
			ArrayList<String> skus = new ArrayList<>();
			ArrayList<String> data = new ArrayList<>();
			ArrayList<String> signatures = new ArrayList<>();
			// continuationToken is ignored, and every owned item comes back in one answer with no
			// INAPP_CONTINUATION_TOKEN, whereas the Play Store pages long purchase lists by that
			// token.
			for (Map.Entry<String, String[]> e : owned(packageName).entrySet()) {
				skus.add(e.getKey());
				data.add(e.getValue()[0]);
				signatures.add(e.getValue()[1]);
			}
			answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			Log.d(TAG, "consumePurchase(" + packageName + ", " + purchaseToken + ")");
			int response = check(apiVersion, packageName, "inapp");
			if (response != OK) return response;
			for (Map.Entry<String, String[]> e : owned(packageName).entrySet()) {
				if (e.getValue()[2].equals(purchaseToken)) {
					owned(packageName).remove(e.getKey());
					return OK;
				}
			}
			return ITEM_NOT_OWNED;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind(" + intent + ")");
		return mBinder;
	}

	/**
	 * The store's buy screen for a buy intent it gave out: the result it hands back to the app.
	 * Unpaid, the user cancels.
	 */
	public Instrumentation.ActivityResult answerBuyIntent(Intent buyIntent) {
		String packageName = buyIntent.getStringExtra("packageName");
		String sku = buyIntent.getStringExtra("sku");
		Log.d(TAG, "buy screen for " + sku + " of " + packageName);
		Intent data = new Intent();
		if (owned(packageName).containsKey(sku)) {
			data.putExtra(RESPONSE_CODE, ITEM_ALREADY_OWNED);
			return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
		}
		String[] purchase = sell(packageName, sku, buyIntent.getStringExtra("developerPayload"));
		if (purchase == null) {
			Log.d(TAG, "no payment for " + sku + ": the user cancels");
			data.putExtra(RESPONSE_CODE, USER_CANCELED);
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
		}
		data.putExtra(RESPONSE_CODE, OK);
		data.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
		data.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	/**
	 * Records a purchase of sku as owned if signPurchase signs it.
	 * @return {purchase data, signature, token}, or null when not sold
	 */
	protected String[] sell(String packageName, String sku, String developerPayload) {
		String data;
		String token = UUID.randomUUID().toString();
		try {
			data = new JSONObject().put("orderId", "GPA.STANDIN-" + (++mOrders)).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", developerPayload)
					.put("purchaseToken", token).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		String signature = signPurchase(data);
		if (signature == null) return null;
		String[] purchase = { data, signature, token };
		owned(packageName).put(sku, purchase);
		Log.d(TAG, "sold " + data);
		return purchase;
	}

	/** The signature of purchase data (base64); the stand-in holds no key and takes no payment. */
	protected String signPurchase(String purchaseData) {
		// Always null in this stub, so sell records nothing and every buy screen ends in
		// USER_CANCELED; the Play Store takes payment and signs purchase data with the app's key.
		return null;
	}

	int check(int apiVersion, String packageName, String type) {
		// Only version 3 with type inapp passes here, so a subscription query (type subs), which
		// the Play Store's billing version 3 supports, gets BILLING_UNAVAILABLE from this stub.
		if (apiVersion != 3 || !"inapp".equals(type)) return BILLING_UNAVAILABLE;
		return packageName == null ? DEVELOPER_ERROR : OK;
	}

	Map<String, String[]> owned(String packageName) {
		Map<String, String[]> owned = mOwned.get(packageName);
		if (owned == null) {
			owned = new LinkedHashMap<>();
			mOwned.put(packageName, owned);
		}
		return owned;
	}

	static String detailsJson(String[] item) {
		BigDecimal price = new BigDecimal(item[3]);
		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
		format.setCurrency(Currency.getInstance(item[4]));
		try {
			return new JSONObject().put("productId", item[0]).put("type", "inapp").put("title", item[1])
					.put("description", item[2]).put("price", format.format(price))
					.put("price_amount_micros", price.movePointRight(6).longValueExact())
					.put("price_currency_code", item[4]).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String[]> readCatalogue() {
		Map<String, String[]> catalogue = new LinkedHashMap<>();
		InputStream in = PlayStoreBillingService.class.getResourceAsStream("catalogue.tsv");
		if (in == null) {
			Log.e(TAG, "catalogue.tsv not found: nothing for sale");
			return catalogue;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty() || line.startsWith("#")) continue;
				String[] item = line.split("\t");
				if (item.length == 5) catalogue.put(item[0], item);
				else Log.e(TAG, "catalogue line skipped: " + line);
			}
		} catch (IOException e) {
			Log.e(TAG, "catalogue not read: " + e);
		}
		return catalogue;
	}
}
