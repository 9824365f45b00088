package com.braravel.selfbooking;

/**
 * Runs on the UI thread to show the address the geocode page chose in the booking's drop view
 * (AddressDialog's target "1") and to close the dialog.
 */
class DropAddressUpdater implements Runnable {
	final GeoJsInterface jsInterface;
	private final String address;

	DropAddressUpdater(GeoJsInterface jsInterface, String address) {
		this.jsInterface = jsInterface;
		this.address = address;
	}

	@Override
	public void run() {
		// Both calls touch views, so this must run on the UI thread. The address is set before the
		// dialog closes.
		jsInterface.addressDialog.booking.dropLocView.setText(address);
		jsInterface.addressDialog.dismiss();
	}
}
