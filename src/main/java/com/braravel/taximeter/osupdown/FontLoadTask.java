/*
 * Loads two fonts from the app's assets: the first goes on the driver name, vehicle number,
 * duration, duration title and fare title views, the second only on the per-km fare view. Each run
 * reads the font files again.
 */
package com.braravel.taximeter.osupdown;

import android.graphics.Typeface;

/**
 * Sets typefaces on views, so it runs on the UI thread.
 */
class FontLoadTask implements Runnable{

	private final OSUpDownActivity activity;
	FontLoadTask(OSUpDownActivity activity){
		this.activity=activity;
	}

	@Override
	public void run() {
		Typeface typeface=Typeface.createFromAsset(activity.getAssets(), "MeterFont.ttf");
		activity.driverNameView.setTypeface(typeface);
		activity.vehicleNoView.setTypeface(typeface);
		activity.durationView.setTypeface(typeface);
		activity.durationTitleView.setTypeface(typeface);
		activity.fareTitleView.setTypeface(typeface);
		typeface = Typeface.createFromAsset(activity.getAssets(), "digital-7.ttf");
		activity.fareView.setTypeface(typeface);
	}

}
