/*
 * Handles the "Go to Settings" button of GpsService's alert by opening the system location
 * settings. FLAG_ACTIVITY_NEW_TASK is required because the service context is not an activity.
 */
package com.braravel.taximeter.helpers;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class GpsSettingsClickListener implements android.content.DialogInterface.OnClickListener {
	final GpsService service;
	GpsSettingsClickListener(GpsService service) {
		this.service = service;
	}										
	@Override
	public void onClick(DialogInterface di, int whichButton) {			
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.context.startActivity(intent);
	}
}
