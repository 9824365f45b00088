/*
 * Starts the data-sending and location-saving services through the home activity. Each Intent is
 * stored in the activity's fields before that service is started.
 */
package com.braravel.qsonlinemeter;

import android.content.Intent;

/**
 * Delayed task that starts background services (DataSendService and LocSaveService).
 *
 */
class ServiceStarterTask implements Runnable {

    final HomeActivity homeActivity;

    ServiceStarterTask(HomeActivity activity) {
        homeActivity = activity;
    }

    @Override
    public void run() {
        homeActivity.dataSendIntent = new Intent(homeActivity.getApplicationContext(), DataSendService.class);
        // Calling startService for a service that is already running delivers the Intent again
        // instead of creating a second instance.
        homeActivity.startService(homeActivity.dataSendIntent);

        homeActivity.trackingIntent = new Intent(homeActivity.getApplicationContext(), LocSaveService.class);
        homeActivity.startService(homeActivity.trackingIntent);
    }
}
