/*
 * A dialog fragment whose OK button writes the picker's date as unpadded day-month-year text into
 * a target TextView and then closes. setTarget must be called before show, because onClick writes
 * to the view it stores.
 */
package com.braravel.taximeter.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.braravel.qsonlinemeter.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateDialog extends android.support.v4.app.DialogFragment
		implements
			View.OnClickListener {
	View view;
	int day, month, year;
	String dateText;
	TextView dateView, okView;
	Date date;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.date_dialog, container);
		getDialog().requestWindowFeature(
				android.view.Window.FEATURE_NO_TITLE);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		datePicker = (DatePicker) view.findViewById(R.id.dp_trip_date);
		okView = (TextView) view.findViewById(R.id.tv_ok);
		okView.setOnClickListener(this);
	}

	public void setTarget(BalanceHistoryActivity activity, TextView target) {
		dateView = target;
	}

	DatePicker datePicker;

	@Override
	public void onClick(View v) {
		day = datePicker.getDayOfMonth();
		// getMonth is zero-based, so index 2 becomes month 3. The day and month stay unpadded, for
		// example 5-3-year.
		month = datePicker.getMonth() + 1;
		year = datePicker.getYear();
		dateText = new StringBuilder(String.valueOf(day)).append("-")
				.append(month).append("-").append(year).toString();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy",
				Locale.ENGLISH);
		try {
			// Parsing with the dd-MM-yyyy pattern confirms the text before it is written. If
			// parsing throws, the dialog still closes and the target keeps its old text.
			date = sdf.parse(dateText);
			dateView.setText(dateText);
			getDialog().dismiss();
		} catch (Exception e) {
			getDialog().dismiss();
			e.printStackTrace();
		}
	}

}
