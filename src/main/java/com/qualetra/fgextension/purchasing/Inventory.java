package com.qualetra.fgextension.purchasing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the product details known to the helper, as handed out by
 * {@link IabHelper#queryInventoryAsync}. The helper keeps the last inventory it handed out
 * current: purchases it learns of later are added, consumed ones are removed.
 */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	Inventory() {
	}

	/** The details of every product the store answered for, in the order asked. */
	public List<SkuDetails> getAllSkuDetails() {
		return new ArrayList<SkuDetails>(mSkuMap.values());
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	/** The owned purchase of this SKU, or null. */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}

	void erasePurchase(String sku) {
		mPurchaseMap.remove(sku);
	}
}
