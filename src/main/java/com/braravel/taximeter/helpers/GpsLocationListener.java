package com.braravel.taximeter.helpers;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps the latest GPS fix in the service's latitude and longitude, which its getters return
 * when there is no last known location.
 */
class GpsLocationListener implements LocationListener {
	final GpsService service;

	GpsLocationListener(GpsService service) {
		this.service = service;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Any reported fix overwrites the last one, with no check of accuracy or age. Only the
		// newest position is kept.
		service.latitude = location.getLatitude();
		service.longitude = location.getLongitude();
	}

	/**
	 * Turning a provider on or off leaves the stored coordinates as they are, so the last fix
	 * stays in use.
	 */
	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
