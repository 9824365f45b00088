/*
 * Handles the Cancel button of the location prompt built by LocationService; a click just cancels
 * the dialog. The stored service is not used.
 */
package com.braravel.taximeter.helpers;

import android.content.DialogInterface;

class CancelClickListener implements android.content.DialogInterface.OnClickListener {
	final LocationService service;

	CancelClickListener(LocationService service) {
		this.service = service;
	}

	@Override
	public void onClick(DialogInterface dialog,int id) {	
		dialog.cancel();

	}


}
