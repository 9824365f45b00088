// Stand-in for Google Play Services (maps), which no registry here serves: only what the app calls.
package com.google.android.gms.maps.model;

/** Names the drawable resource a marker is drawn with. */
public final class BitmapDescriptor {
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
