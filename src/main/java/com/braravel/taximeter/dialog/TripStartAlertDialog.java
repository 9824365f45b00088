/*
 * Asks the driver to confirm starting a trip. Yes calls startTripActivity on the
 * UserLocationActivity passed to setActivity and then closes; no just closes. setActivity must be
 * called before yes is tapped, because that field is the only reference to the activity.
 */
package com.braravel.taximeter.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.braravel.qsonlinemeter.R;
import com.braravel.qsonlinemeter.UserLocationActivity;

public class TripStartAlertDialog extends DialogFragment implements
		View.OnClickListener {
	private View rootView;

	private TextView yesButton, noButton;

	private UserLocationActivity activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the DialogFragment adds the returned view to its dialog
		// itself.
		rootView = inflater.inflate(R.layout.trip_start_alert_dialog, container, false);

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		noButton = (TextView) view.findViewById(R.id.tv_no);
		yesButton = (TextView) view.findViewById(R.id.tv_yes);

		noButton.setOnClickListener(this);
		yesButton.setOnClickListener(this);
	}

	public void setActivity(UserLocationActivity activity)
	{
		
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_no:


			getDialog().dismiss();

			break;

		case R.id.tv_yes:

			// Starts the trip before dismissing this dialog.
			activity.startTripActivity();
			
			getDialog().dismiss();

			break;

		default:
			break;
		}

	}

}
