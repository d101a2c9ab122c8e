// Stand-in for Google's ad SDK: a banner that draws a plain solid placeholder once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	private String adUnitId;

	public AdView(Context context) {
		super(context);
		setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		// Without an ad unit id this does nothing; the SDK throws.
		if (adUnitId != null) {
			setBackgroundColor(Color.rgb(0xe0, 0xa0, 0x20));
		}
	}
}
