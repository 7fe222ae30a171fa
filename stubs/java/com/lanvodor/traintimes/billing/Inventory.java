/*
 * Stand-in for the in-app billing helper's inventory (see IabHelper): the purchases owned.
 */
package com.lanvodor.traintimes.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	/**
	 * Holds only purchases; the real inventory also holds SKU details.
	 */
	Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
