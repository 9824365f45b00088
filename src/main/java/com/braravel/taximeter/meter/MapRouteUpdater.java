/*
 * Posted by updateDisplay: sets the duration label, then redraws the map only while the map view
 * is visible rather than the ad video.
 */
package com.braravel.taximeter.meter;

import android.view.View;

class MapRouteUpdater implements Runnable {
    final MeterTariffActivity activity;
    MapRouteUpdater(MeterTariffActivity activity) { this.activity = activity; }

    @Override
    public void run() {
        activity.durationView.setText(activity.durationText);
        if (activity.mapFragment.getView().getVisibility() == View.VISIBLE) {
            activity.updateMap();
        }
    }
}
