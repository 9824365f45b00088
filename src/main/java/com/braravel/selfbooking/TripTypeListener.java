/*
 * Maps the checked trip-type radio button to booking.tariffType "1" through "4", and shows the
 * package spinner only for rad_package.
 */
package com.braravel.selfbooking;

import android.view.View;
import android.widget.RadioGroup;

import com.braravel.qsonlinemeter.R;

class TripTypeListener implements RadioGroup.OnCheckedChangeListener {
	final SelfBooking booking;

	TripTypeListener(SelfBooking booking) {
		this.booking = booking;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.rad_local:
			booking.tariffType = "1";
			// Each type except the package type resets carType to "0". For the package type,
			// carType is set by PackageSpinnerListener.
			booking.carType = "0";
			booking.spinnerLayout.setVisibility(View.GONE);
			break;
		case R.id.rad_package:
			booking.tariffType = "2";
			booking.spinnerLayout.setVisibility(View.VISIBLE);
			// Each time the package type is checked, the spinner goes back to its first entry and
			// gets a new PackageSpinnerListener.
			booking.spinner.setSelection(0);
			booking.spinner
					.setOnItemSelectedListener(new PackageSpinnerListener(this));
			break;
		case R.id.rad_outstation_drop:
			booking.tariffType = "3";
			booking.carType = "0";
			booking.spinnerLayout.setVisibility(View.GONE);
			break;
		case R.id.rad_outstation_updown:
			booking.tariffType = "4";
			booking.carType = "0";
			booking.spinnerLayout.setVisibility(View.GONE);
		default:
			break;
		}
	}
}
