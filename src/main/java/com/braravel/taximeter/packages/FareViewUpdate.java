/*
 * Posted to the UI thread to show the stored package text, total fare and distance, adding the "
 * km" unit to the distance.
 */
package com.braravel.taximeter.packages;

class FareViewUpdate implements Runnable
{
	final PackageTariffActivity activity;

	FareViewUpdate(PackageTariffActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.fareView.setText(activity.packageDisplay);
		activity.totalFareView.setText(activity.totalFareStr);
		activity.distanceView.setText(activity.totalKmStr + " km");
	}
}
