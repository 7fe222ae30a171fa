/*
 * Stand-in for the in-app billing helper's purchase (see IabHelper).
 */
package com.lanvodor.traintimes.billing;

public class Purchase {
	/**
	 * Only the SKU; the real purchase also carries order id, token and signature.
	 */
	String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
