/*
 * Click handler for the second car image. If that image is not already car2_on, it sets it on,
 * sets the other three images to off, and sets journeyType to "2".
 */
package com.braravel.selfbooking;

import android.view.View;

import com.braravel.qsonlinemeter.R;

class CarTwoClickListener implements View.OnClickListener {
	final SelfBooking booking;

	CarTwoClickListener(SelfBooking booking) {
		this.booking = booking;
	}

	@Override
	public void onClick(View v) {
		// Drawables are compared by constant state, so a click on the already selected car changes
		// nothing.
		if (booking.car2View
				.getDrawable()
				.getConstantState() != booking.getResources().getDrawable(R.drawable.car2_on)
						.getConstantState()) {
			booking.car1View.setImageResource(R.drawable.car1_off);
			booking.car2View.setImageResource(R.drawable.car2_on);
			booking.car3View.setImageResource(R.drawable.car3_off);
			booking.car4View.setImageResource(R.drawable.car4_off);
			booking.journeyType = "2";
		}
	}
}
