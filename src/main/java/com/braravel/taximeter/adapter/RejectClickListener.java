/*
 * Reject-button handler for one booking row. It opens a non-cancelable CancelReasonDialog set up
 * with the activity, adapter, the row's booking id and the driver OID read from LoginPref. It then
 * removes pending pollTask callbacks from the activity handler.
 */
package com.braravel.taximeter.adapter;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.braravel.taximeter.dialog.CancelReasonDialog;

class RejectClickListener implements View.OnClickListener {
	final BookingCallback adapter;
	private final int position;

	RejectClickListener(BookingCallback adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		FragmentManager fm = adapter.activity.getSupportFragmentManager();
		CancelReasonDialog dialog = new CancelReasonDialog();
		dialog.setCancelable(false);
		dialog.initCancelRequest(adapter.activity, adapter,
				(String) adapter.bookingIds.get(position), adapter.driverOid);
		dialog.show(fm, "Reject");
		adapter.activity.handler.removeCallbacks(adapter.activity.pollTask);
	}
}
