// Stand-in for the Google Mobile Ads banner view: no ad service is here, so no ad ever loads and it takes no space.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Nothing is loaded, so the view stays empty. */
	public void loadAd(AdRequest request) {
	}

	/**
	 * Empty here; the real banner's destroy releases the ad it holds.
	 */
	public void destroy() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}
}
