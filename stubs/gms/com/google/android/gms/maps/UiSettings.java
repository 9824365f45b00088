// Stand-in for Google Play Services (maps), which no registry here serves: only what the app calls.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean zoomControlsEnabled;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControlsEnabled;
	}
}
