/*
 * Maps product ids to owned purchases, filled by IabHelper's query.
 */
package com.zenbeno.unitysdk.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The products the app owns, by product id (sku).
 */
public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<>();

	/**
	 * For an id already present, the later purchase replaces the earlier one.
	 */
	void addPurchase(String sku, Purchase purchase) {
		purchases.put(sku, purchase);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
