/*
 * Copies the fare, total fare, metered distance and duration text the activity last read from
 * preferences into its views; refreshFare posts it.
 */
package com.braravel.taximeter.meter;

class FareDisplayUpdater implements Runnable {
    final MeterTariffActivity activity;
    FareDisplayUpdater(MeterTariffActivity activity) { this.activity = activity; }

    @Override
    public void run() {
        activity.fareView.setText(activity.fareText);
        activity.totalFareView.setText(activity.totalFareText);
        activity.distanceView.setText(activity.totalKmText + " km");
        activity.durationView.setText(activity.durationText);
    }
}
