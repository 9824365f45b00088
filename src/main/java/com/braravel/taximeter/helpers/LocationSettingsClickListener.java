/*
 * Handles the Settings button of LocationService's prompt by opening the system location settings.
 * No FLAG_ACTIVITY_NEW_TASK is set, so this relies on the service's stored context being an
 * Activity.
 */
package com.braravel.taximeter.helpers;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class LocationSettingsClickListener implements
android.content.DialogInterface.OnClickListener {
	final LocationService service;

	LocationSettingsClickListener(LocationService service) {
		this.service = service;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS);						
		service.context.startActivity(intent);
	}			

}
