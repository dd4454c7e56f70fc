package com.qualetra.fgextension.purchasing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Play Store's details of one product (SKU), read from the JSON string the store hands back.
 */
public class SkuDetails {
	String mSku;
	String mTitle;
	String mDescription;
	String mPrice;
	long mPriceAmountMicros;
	String mCurrencyCode;
	String mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(mJson);
		mSku = o.optString("productId");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
		mPrice = o.optString("price");
		mPriceAmountMicros = o.optLong("price_amount_micros");
		mCurrencyCode = o.optString("price_currency_code");
	}

	public String getSku() { return mSku; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }
	/** The price as the store shows it, formatted with its currency. */
	public String getPrice() { return mPrice; }
	/** The price in millionths of the currency unit. */
	public long getPriceAmountMicros() { return mPriceAmountMicros; }
	public String getCurrencyCode() { return mCurrencyCode; }

	@Override
	public String toString() { return "SkuDetails: " + mJson; }
}
