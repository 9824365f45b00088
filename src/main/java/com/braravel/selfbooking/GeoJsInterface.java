package com.braravel.selfbooking;

import android.content.Context;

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
}
