/*
 * Lets the user pick a date. On OK it writes the date as day-month-year text into a target
 * TextView and keeps the parsed value in the public selectedDate. setTargetTextView must be called
 * before OK is tapped, and its TripHistoryActivity argument is not stored.
 */
package com.braravel.taximeter.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;

import com.braravel.qsonlinemeter.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DatePickerDialogFragment extends DialogFragment implements
		View.OnClickListener {

	private TextView targetTextView;
	private TextView okButton;
	private DatePicker datePicker;
	private View rootView;

	private int dayOfMonth;
	private int month;
	private int year;

	private String dateText;

	public Date selectedDate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.date_dialog, container);

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		return rootView;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		datePicker = (DatePicker) view.findViewById(R.id.dp_trip_date);
		okButton = (TextView) view.findViewById(R.id.tv_ok);

		okButton.setOnClickListener(DatePickerDialogFragment.this);

	}

	public void setTargetTextView(TripHistoryActivity context,
			TextView targetTextView) {
		this.targetTextView = targetTextView;
	}

	@Override
	public void onClick(View v) {

		dayOfMonth = datePicker.getDayOfMonth();
		// DatePicker months run from 0 to 11, so one is added: the picker reports month 2 and the
		// text gets 3.
		month = datePicker.getMonth() + 1;
		year = datePicker.getYear();

		// Parts are not zero-padded, e.g. day 5 and month 3 start the text with "5-3-". The
		// dd-MM-yyyy parse below still accepts that form.
		dateText = dayOfMonth + "-" + month + "-" + year;

		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy",
				Locale.ENGLISH);

		try 
		{
			selectedDate = sdf.parse(dateText);

			targetTextView.setText(dateText);
			getDialog().dismiss();
		} catch (Exception e) {
			getDialog().dismiss();
			e.printStackTrace();
		}
	}

}
