/*
 * Caches a booking row's four text views and its accept and reject buttons, so BookingCallback can
 * rebind recycled rows.
 */
package com.braravel.taximeter.adapter;

import android.widget.ImageButton;
import android.widget.TextView;

class CustomerViewHolder {
	final BookingCallback owner;
	TextView nameView, mobileView, fromView, landmarkView;
	ImageButton acceptButton, rejectButton;

	CustomerViewHolder(BookingCallback bookingCallback) {
		this.owner = bookingCallback;
	}
}
