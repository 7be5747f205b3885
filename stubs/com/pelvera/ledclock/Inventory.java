// Stand-in for the Google Play in-app billing helper's inventory: empty (unpaid, no price) unless a test fills it.
package com.pelvera.ledclock;

import java.util.HashMap;
import java.util.HashSet;

public class Inventory {
	HashSet<String> mPurchases = new HashSet<String>();
	HashMap<String, String> mPrices = new HashMap<String, String>();

	public boolean hasPurchase(String sku) {
		return mPurchases.contains(sku);
	}

	/** The store's price for the sku, or "" when none is known. */
	public String GetPrice(String sku) {
		return mPrices.containsKey(sku) ? mPrices.get(sku) : "";
	}

	/** For tests only. */
	void addPurchase(String sku) {
		mPurchases.add(sku);
	}

	/** For tests only. */
	void setPrice(String sku, String price) {
		mPrices.put(sku, price);
	}
}
