/*
 * Opens the system Location settings screen from a dialog button, starting it through the activity
 * passed in when the listener was built.
 */
package com.braravel.qsonlinemeter;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/** Opens the device's Location Settings screen when the user clicks "Go to Settings". */
class LocationSettingsListener implements DialogInterface.OnClickListener {

    final UserLocationActivity locationActivity;

    LocationSettingsListener(UserLocationActivity activity) {
        locationActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The new-task flag lets the settings screen open in its own task instead of inside this
        // activity's back stack.
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        locationActivity.startActivity(settingsIntent);
    }
}
