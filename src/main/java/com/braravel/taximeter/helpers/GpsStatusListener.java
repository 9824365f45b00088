/*
 * Reacts to GPS engine events for GpsService. It shows a "Waiting for GPS..." toast when the
 * engine starts and records IsGpsSearching in the "GPSAlert" preferences.
 */
package com.braravel.taximeter.helpers;

import android.location.GpsStatus;
import android.widget.Toast;

class GpsStatusListener implements GpsStatus.Listener {
	final GpsService service;

	GpsStatusListener(GpsService service) {
		this.service = service;
	}

	@Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
		case GpsStatus.GPS_EVENT_STARTED:
			Toast.makeText(service.context, "Waiting for GPS...",
					Toast.LENGTH_SHORT).show();										
			// The flag is written false when the engine starts and true at the first fix. Readers
			// must use this meaning; all other events are ignored.
			service.alertPrefsEditor.putBoolean("IsGpsSearching", false);
			service.alertPrefsEditor.commit();
			break;		
		case GpsStatus.GPS_EVENT_FIRST_FIX:										
			service.alertPrefsEditor.putBoolean("IsGpsSearching", true);
			service.alertPrefsEditor.commit();
			break;
		
		default:
			break;
		}
	}

}
