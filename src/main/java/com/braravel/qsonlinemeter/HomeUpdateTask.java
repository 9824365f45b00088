package com.braravel.qsonlinemeter;

/**
 * Repeating task that refreshes HomeActivity data.
 *
 * Runs every 5 seconds to refresh the location and, on every
 * third run, loads the list.
 *
 */
class HomeUpdateTask implements Runnable {

    final HomeActivity homeActivity;

    HomeUpdateTask(HomeActivity activity) {
        homeActivity = activity;
    }

    @Override
    public void run() {
        homeActivity.refreshLocation();
        // The counter goes 0, 1, 2, so the list loads on every third run, about every 15 s.
        if (homeActivity.pollCount == 2) {
            homeActivity.loadListIfShown();
            homeActivity.pollCount = 0;
        } else {
            homeActivity.pollCount = homeActivity.pollCount + 1;
        }
        // Rescheduling here does not stop on its own; the owner must remove the callback.
        homeActivity.handler.postDelayed(this, 5000);
    }
}
