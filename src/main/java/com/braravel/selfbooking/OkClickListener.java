package com.braravel.selfbooking;

import android.content.DialogInterface;

/** returns to the home screen after a successful booking */
class OkClickListener implements android.content.DialogInterface.OnClickListener{

	final SelfBookingTask task;

	OkClickListener(SelfBookingTask selfBookingTask) {
		task = selfBookingTask;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// returnHome finishes SelfBooking, so the booking screen closes after OK.
		task.booking.returnHome();

	}
}
