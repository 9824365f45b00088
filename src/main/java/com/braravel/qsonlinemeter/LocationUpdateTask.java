package com.braravel.qsonlinemeter;

/**
 * Repeating task that tracks distance while the customer location is shown.
 *
 * Runs every 5 seconds, calling trackDistance() to calculate
 * the distance between the current and last known GPS position.
 *
 */
class LocationUpdateTask implements Runnable {

    final UserLocationActivity locationActivity;

    LocationUpdateTask(UserLocationActivity activity) {
        locationActivity = activity;
    }

    @Override
    public void run() {
        locationActivity.trackDistance();
        // Each run reposts itself, giving a 5-second cadence. UserLocationActivity.onStop removes
        // it.
        locationActivity.handler.postDelayed(this, 5000);
    }
}
