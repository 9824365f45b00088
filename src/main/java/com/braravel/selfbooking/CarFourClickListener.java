/*
 * Click handler for the fourth car image. If that image is not already car4_on, it sets the other
 * three images to off, the fourth to on, and sets journeyType to "4".
 */
package com.braravel.selfbooking;

import android.view.View;

import com.braravel.qsonlinemeter.R;

class CarFourClickListener implements View.OnClickListener {
	final SelfBooking booking;

	CarFourClickListener(SelfBooking booking) {
		this.booking = booking;
	}

	@Override
	public void onClick(View v) {
		// Drawables are compared by constant state, so a click on the already selected car changes
		// nothing.
		if (booking.car4View
				.getDrawable()
				.getConstantState() != booking.getResources().getDrawable(R.drawable.car4_on)
						.getConstantState()) {
			booking.car1View.setImageResource(R.drawable.car1_off);
			booking.car2View.setImageResource(R.drawable.car2_off);
			booking.car3View.setImageResource(R.drawable.car3_off);
			booking.car4View.setImageResource(R.drawable.car4_on);
			booking.journeyType = "4";
		}
	}
}
