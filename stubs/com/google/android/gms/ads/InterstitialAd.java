// Stand-in for the Google Mobile Ads interstitial: no ad service is here, so no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	/**
	 * The id is ignored here, while the real interstitial keeps it to know which ad to load.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	/** The listener is never called, since no ad is ever shown. */
	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest request) {
	}

	/** Always false: callers take their no-ad path. */
	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
