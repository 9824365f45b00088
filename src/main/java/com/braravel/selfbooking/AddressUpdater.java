package com.braravel.selfbooking;

import android.widget.TextView;

/**
 * Runs on the UI thread to show booking.lookedUpAddress, set by AddressLoader.
 */
class AddressUpdater implements Runnable {
	final AddressLoader loader;
	private final TextView addressView;

	AddressUpdater(AddressLoader loader, TextView addressView) {
		this.loader = loader;
		this.addressView = addressView;
	}

	@Override
	public void run() {
		addressView.setText(loader.booking.lookedUpAddress);
	}
}
