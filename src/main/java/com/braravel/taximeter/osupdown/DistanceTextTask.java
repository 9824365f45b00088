/*
 * Copies the km, fare and duration strings held by the activity into its three views; posted to a
 * view so it runs on the UI thread.
 */
package com.braravel.taximeter.osupdown;

class DistanceTextTask implements Runnable{

	private final OSUpDownActivity activity;
	DistanceTextTask(OSUpDownActivity activity){
		this.activity=activity;
	}

	@Override
	public void run() {
		activity.distanceView.setText(activity.totalKmText+" km");
		activity.totalFareView.setText(activity.totalFareText);
		activity.durationView.setText(activity.durationText);
	}

}
