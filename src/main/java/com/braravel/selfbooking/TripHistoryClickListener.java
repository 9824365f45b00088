/*
 * On click, shows a DateTimeDialog for the booking activity. The dialog can't be dismissed by
 * cancelling and is shown through the support fragment manager under the tag "TripHistoryDate".
 */
package com.braravel.selfbooking;

import android.view.View;

class TripHistoryClickListener implements View.OnClickListener {
	final SelfBooking booking;

	TripHistoryClickListener(SelfBooking booking) {
		this.booking = booking;
	}

	@Override
	public void onClick(View v) {
		DateTimeDialog dialog = new DateTimeDialog();
		dialog.setShowsDialog(true);
		dialog.setBooking(booking);
		dialog.setCancelable(false);
		dialog.show(booking.getSupportFragmentManager(), "TripHistoryDate");
	}
}
