/*
 * Accept-button handler for one booking row. It gets that row's bundle from BookingCallback and
 * shows a non-cancelable AcceptBookingDialog set up with the activity, adapter, bundle and
 * position.
 */
package com.braravel.taximeter.adapter;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.braravel.taximeter.dialog.AcceptBookingDialog;

class AcceptClickListener implements View.OnClickListener {
	final BookingCallback adapter;
	private final int position;

	AcceptClickListener(BookingCallback adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		Bundle bundle = adapter.bookingBundle(position);
		FragmentManager fm = adapter.activity.getSupportFragmentManager();
		AcceptBookingDialog dialog = new AcceptBookingDialog();
		dialog.setCancelable(false);
		dialog.setup(adapter.activity, adapter, bundle, position);
		dialog.show(fm, "Acceptance");
		// Removes any pending pollTask from the activity handler while the dialog is open.
		adapter.activity.handler.removeCallbacks(adapter.activity.pollTask);
	}
}
