// Stand-in for Google Play Services (maps), which no registry here serves: only what the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/** Either a camera position or bounds with the view size and padding. */
public final class CameraUpdate {
	public final CameraPosition cameraPosition;
	public final LatLngBounds bounds;
	public final int width, height, padding;

	CameraUpdate(CameraPosition cameraPosition, LatLngBounds bounds, int width, int height, int padding) {
		this.cameraPosition = cameraPosition;
		this.bounds = bounds;
		this.width = width;
		this.height = height;
		this.padding = padding;
	}
}
