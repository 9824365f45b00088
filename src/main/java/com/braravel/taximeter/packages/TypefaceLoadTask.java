package com.braravel.taximeter.packages;

import android.graphics.Typeface;

class TypefaceLoadTask implements Runnable
{
	final PackageTariffActivity activity;

	TypefaceLoadTask(PackageTariffActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		// Runs on the UI thread, since it sets typefaces directly on views. The first font is used
		// for labels, the second for the distance figure.
		Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "MeterFont.ttf");
		activity.driverNameView.setTypeface(typeface);
		activity.vehicleNoView.setTypeface(typeface);
		activity.durationView.setTypeface(typeface);
		activity.durationTitleView.setTypeface(typeface);
		activity.fareTitleView.setTypeface(typeface);

		Typeface digitalTypeface = Typeface.createFromAsset(activity.getAssets(), "digital-7.ttf");
		activity.distanceView.setTypeface(digitalTypeface);
	}
}
