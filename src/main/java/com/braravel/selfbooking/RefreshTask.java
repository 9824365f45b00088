package com.braravel.selfbooking;

class RefreshTask implements Runnable {
	final SelfBooking booking;

	RefreshTask(SelfBooking booking) {
		this.booking = booking;
	}

	public void run() {
		booking.sendGpsLocation();
		// Reposts itself, sending GPS every 5000 ms until removed from handler.
		booking.handler.postDelayed(this, 5000);
	}
}
