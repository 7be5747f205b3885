// Stand-in for the Google Play in-app billing helper's purchase record.
package com.pelvera.ledclock;

public class Purchase {
	String mSku;

	Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
