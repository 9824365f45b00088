/*
 * Asks the driver why a booking is being cancelled and sends the answer through a BookingCallback.
 * initCancelRequest must supply the activity, callback and ids before any button is tapped.
 * onViewCreated attaches a CancelReasonChangeListener, which fills reason and toggles the custom
 * text field. On confirm, a preset reason or the trimmed custom text has its spaces encoded and
 * goes to cancelBooking, and the activity's poll task is scheduled again on its handler.
 */
package com.braravel.taximeter.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.braravel.qsonlinemeter.HomeActivity;
import com.braravel.qsonlinemeter.R;
import com.braravel.taximeter.adapter.BookingCallback;

public class CancelReasonDialog extends DialogFragment implements View.OnClickListener {

	private View rootView;

	private TextView yesButton, noButton;

	private BookingCallback cancelClient;

	/**
	 * reason starts empty and is written by CancelReasonChangeListener for the four preset
	 * options. bookingId and driverOid come from initCancelRequest.
	 */
	String reason = "",bookingId,driverOid;

	EditText customReasonEdit;
	
 	RadioGroup reasonGroup;
	
	HomeActivity homeActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.alert_dialog, container, false);

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		yesButton = (TextView) view.findViewById(R.id.tv_yes);
		noButton = (TextView) view.findViewById(R.id.tv_no);
		customReasonEdit = (EditText) view.findViewById(R.id.otherEdit);
		reasonGroup = (RadioGroup)view.findViewById(R.id.rad_cancel);

		yesButton.setOnClickListener(this);
		noButton.setOnClickListener(this);

		// Stays hidden until the fifth option is checked.
		customReasonEdit.setVisibility(View.GONE);
		
		reasonGroup.setOnCheckedChangeListener(new CancelReasonChangeListener(CancelReasonDialog.this));
		
	}

	public void initCancelRequest(HomeActivity homeActivity, BookingCallback cancelClient,
			String bookingId,String driverOid) 
	{

		this.cancelClient = cancelClient;
		this.bookingId = bookingId;
		this.driverOid = driverOid;
		this.homeActivity = homeActivity;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_yes:

			int chosenId = reasonGroup.getCheckedRadioButtonId();

			// getCheckedRadioButtonId gives -1 when nothing is checked, so that case falls through
			// to the "Choose any one option" toast.
			if (chosenId > 1) 
			{
				
				// Polling restarts in 5 s even if the custom reason turns out empty and the dialog
				// stays open; a repeated tap replaces the pending poll rather than adding one.
				homeActivity.handler.removeCallbacks(homeActivity.pollTask);
				homeActivity.handler.postDelayed(homeActivity.pollTask, 5000);
				
				if (chosenId == R.id.rad_5) {

					// The custom text is read only now. Input that is blank or all spaces trims to
					// an empty string, which shows a toast and leaves the dialog open.
					reason = customReasonEdit.getText().toString().trim();

					if (!reason.equals("")) {

						// Each space becomes %20, e.g. "Driver not well" becomes
						// "Driver%20not%20well".
						reason = reason.replace(" ", "%20");
						cancelClient.cancelBooking(bookingId, driverOid, reason);

						getDialog().dismiss();
					} else {
						Toast.makeText(homeActivity, "Enter the reason",
								Toast.LENGTH_SHORT).show();
					}

				} else {

					// reason holds the preset text that the change listener stored.
					reason = reason.replace(" ", "%20");
					cancelClient.cancelBooking(bookingId, driverOid, reason);

					getDialog().dismiss();
				}
			} else 
			{
				Toast.makeText(homeActivity, "Choose any one option",
						Toast.LENGTH_SHORT).show();
			}

			break;

		case R.id.tv_no:

			// Declining sends nothing to the callback. It resumes polling after 5 s and closes.
			homeActivity.handler.postDelayed(homeActivity.pollTask, 5000);
			
			getDialog().dismiss();

			break;

		default:
			break;
		}

	}
}
