/*
 * Click handler for the first car image. If that image is not already car1_on, it sets it on, sets
 * the other three images to off, and sets journeyType to "1".
 */
package com.braravel.selfbooking;

import android.view.View;

import com.braravel.qsonlinemeter.R;

class CarOneClickListener implements View.OnClickListener {
	final SelfBooking booking;

	CarOneClickListener(SelfBooking booking) {
		this.booking = booking;
	}

	@Override
	public void onClick(View v) {
		// Drawables are compared by constant state, so a click on the already selected car changes
		// nothing.
		if (booking.car1View
				.getDrawable()
				.getConstantState() != booking.getResources().getDrawable(R.drawable.car1_on)
						.getConstantState()) {
			booking.car1View.setImageResource(R.drawable.car1_on);
			booking.car2View.setImageResource(R.drawable.car2_off);
			booking.car3View.setImageResource(R.drawable.car3_off);
			booking.car4View.setImageResource(R.drawable.car4_off);
			booking.journeyType = "1";
		}
	}
}
