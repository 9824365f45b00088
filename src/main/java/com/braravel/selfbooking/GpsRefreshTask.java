package com.braravel.selfbooking;

//refresh the pickup address every 90s
class GpsRefreshTask implements Runnable {

        final SelfBooking booking;
        
        GpsRefreshTask(SelfBooking selectedBooking) {
        	booking = selectedBooking;
		}
        
        public void run() {
        	booking.refreshPickupAddress();
            // Reposting keeps the 90 s cycle going until SelfBooking removes it in onPause or
            // onStop.
            booking.refreshHandler.postDelayed(this, 90000); //1000 means 1 sec
        }
    }
