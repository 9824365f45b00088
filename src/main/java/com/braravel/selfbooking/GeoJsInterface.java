package com.braravel.selfbooking;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * Exposed to the geocode page's JavaScript as "Android"; holds the dialog and the application
 * context.
 */
public class GeoJsInterface {
	
	final AddressDialog addressDialog;
	Context context;
	
	GeoJsInterface(AddressDialog newAddressDialog, Context newContext) {
		addressDialog = newAddressDialog;
		context = newContext;
    }

	/**
	 * Called by the page with the chosen address: on the UI thread it becomes the booking's drop
	 * location and the dialog closes.
	 */
	@JavascriptInterface
	public void setAddress(String address) {
		addressDialog.booking.runOnUiThread(new DropAddressUpdater(this, address));
	}
}
