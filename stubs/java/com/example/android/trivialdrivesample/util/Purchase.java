/* STAND-IN for the billing helper's purchase record: the item bought. */
package com.example.android.trivialdrivesample.util;

public class Purchase {
	private String mSku;

	/**
	 * Takes the SKU directly, whereas the sample's Purchase parses it from the store's purchase
	 * JSON.
	 */
	Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}

	public String toString() {
		return "Purchase: " + mSku;
	}
}
