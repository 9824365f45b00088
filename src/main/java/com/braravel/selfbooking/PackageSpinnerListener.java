/*
 * Spinner listener attached by TripTypeListener when tariff type "2" is checked; it records the
 * chosen position and turns it into carType.
 */
package com.braravel.selfbooking;

import android.view.View;
import android.widget.AdapterView;

class PackageSpinnerListener implements AdapterView.OnItemSelectedListener {
	final TripTypeListener parent;

	PackageSpinnerListener(TripTypeListener parent) {
		this.parent = parent;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position,
			long id) {
		parent.booking.selectedPackage = position;
		// The carType string is the bare position, so position 0 gives "0" and position 2 gives
		// "2".
		parent.booking.carType = String.valueOf(parent.booking.selectedPackage);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}
}
