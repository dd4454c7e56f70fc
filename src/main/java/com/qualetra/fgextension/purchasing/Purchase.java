package com.qualetra.fgextension.purchasing;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the Play Store reports it: the purchase data (a JSON string, kept as
 * received because the signature covers exactly these bytes) and its signature.
 */
public class Purchase {
	String mOrderId;
	String mSku;
	long mPurchaseTime;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getOrderId() { return mOrderId; }
	public String getSku() { return mSku; }
	public Date getPurchaseTime() { return new Date(mPurchaseTime); }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }

	@Override
	public String toString() { return "Purchase(" + mSku + "): " + mOriginalJson; }
}
