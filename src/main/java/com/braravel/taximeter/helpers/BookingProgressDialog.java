/*
 * A progress dialog tied to a SelfBooking screen. Once shown, its content is swapped for the
 * progress_main layout and it cannot be cancelled. The dismiss and setCancelable overrides only
 * pass through to the base dialog.
 */
package com.braravel.taximeter.helpers;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.braravel.qsonlinemeter.R;
import com.braravel.selfbooking.SelfBooking;
import com.braravel.selfbooking.SelfBookingTask;

public class BookingProgressDialog extends ProgressDialog {

	String message;
	int progressStep = 1;
	AsyncTask task;
	
	public BookingProgressDialog(SelfBooking booking, SelfBookingTask task, String message, boolean startProgressValue) {
		super(booking);
		this.message = message;
		this.task = task;
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
	}

	@Override
	public void show() {
		super.show();
		// This runs after super.show(), so the custom layout replaces the default progress view
		// that the base class builds while showing.
		setContentView(R.layout.progress_main);		
		// Cancelling is turned off again on every show, so the back key cannot close the dialog;
		// it only closes through dismiss().
		setCancelable(false);		
	}
}
