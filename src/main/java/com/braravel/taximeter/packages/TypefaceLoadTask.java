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
		Typeface localTypeface = Typeface.createFromAsset(activity.getAssets(), "MeterFont.ttf");
		activity.driverNameView.setTypeface(localTypeface);
		activity.vehicleNoView.setTypeface(localTypeface);
		activity.durationView.setTypeface(localTypeface);
		activity.durationTitleView.setTypeface(localTypeface);
		activity.fareTitleView.setTypeface(localTypeface);

		Typeface localTypeface2 = Typeface.createFromAsset(activity.getAssets(), "digital-7.ttf");
		activity.distanceView.setTypeface(localTypeface2);
	}
}
