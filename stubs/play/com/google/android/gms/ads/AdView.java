package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the Play Services ads banner: no ad network is contacted. loadAd shows a plain
 * placeholder line naming the request's test devices.
 */
public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		setText("Publicidad " + request.testDevices);
	}
}
