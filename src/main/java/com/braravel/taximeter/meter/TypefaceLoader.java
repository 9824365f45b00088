/*
 * Loads two fonts from the app's assets: MeterFont.ttf for the driver, vehicle, duration and title
 * labels, and digital-7.ttf for the fare view. It runs on the main thread because it changes
 * views.
 */
package com.braravel.taximeter.meter;

import android.graphics.Typeface;

class TypefaceLoader implements Runnable {
    final MeterTariffActivity activity;
    TypefaceLoader(MeterTariffActivity activity) { this.activity = activity; }

    @Override
    public void run() {
        Typeface type = Typeface.createFromAsset(activity.getAssets(), "MeterFont.ttf");
        activity.driverNameView.setTypeface(type);
        activity.vehicleNoView.setTypeface(type);
        activity.durationView.setTypeface(type);
        activity.durationTitleView.setTypeface(type);
        activity.fareTitleView.setTypeface(type);
        type = Typeface.createFromAsset(activity.getAssets(), "digital-7.ttf");
        activity.fareView.setTypeface(type);
    }
}
