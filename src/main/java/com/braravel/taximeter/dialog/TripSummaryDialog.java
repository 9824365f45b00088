/*
 * Shows the end-of-trip summary from ready-made strings passed to setSummaryData. That call must
 * come before the view is created, because onViewCreated copies the strings into the text views at
 * once. Wait-fare rows appear only for trip type "1", and driver-batta rows only for types "3" and
 * "4". The date and time shown are the device clock's when the view is built. OK returns to
 * HomeActivity, clearing the activities above it, and finishes the host activity.
 */
package com.braravel.taximeter.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.braravel.qsonlinemeter.HomeActivity;
import com.braravel.qsonlinemeter.R;
import com.braravel.taximeter.helpers.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TripSummaryDialog extends DialogFragment implements
		View.OnClickListener {

	private View rootView;

	private TextView  distanceView, fareView,couponFareView,finalFareView;
	private TextView bookingIdView, okButton,waitTimeView,dateView,timeView;
	
	private TextView waitFareLabel,driverBattaLabel;
	
	private TextView waitFareView,driverBattaView,rideFareView; 
	
	private String waitTime, distance, fare, finalFare, couponFare,bookingId,waitFare,driverBatta,
	tripType,date,time,rideFare;

	private SimpleDateFormat sdf,timeSdf;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.trip_end_dialog, container, false);

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		bookingIdView   = (TextView) view.findViewById(R.id.tv_bookingID);
		distanceView = (TextView) view.findViewById(R.id.tv_distance);
		fareView = (TextView) view.findViewById(R.id.tv_fare);
		
		rideFareView = (TextView) view.findViewById(R.id.tv_ridefare);
		waitFareLabel = (TextView) view.findViewById(R.id.tv_waitFarehead);
		waitFareView = (TextView) view.findViewById(R.id.tv_waitFare);
		
		driverBattaLabel = (TextView) view.findViewById(R.id.tv_driverBattahead);
		driverBattaView = (TextView) view.findViewById(R.id.tv_battaFare);
		
		couponFareView = (TextView) view.findViewById(R.id.tv_coupon_fare);
		finalFareView = (TextView) view.findViewById(R.id.tv_final_fare);
		okButton = (TextView) view.findViewById(R.id.tv_ok);
		waitTimeView = (TextView) view.findViewById(R.id.tv_wait_time);
		dateView = (TextView) view.findViewById(R.id.tv_date);
		timeView = (TextView) view.findViewById(R.id.tv_time);
		
		// Both optional rows start hidden, and the tripType checks below reveal them.
		waitFareLabel.setVisibility(View.GONE);
		waitFareView.setVisibility(View.GONE);
		
		driverBattaLabel.setVisibility(View.GONE);
		driverBattaView.setVisibility(View.GONE);
		
		
		bookingIdView.setText(bookingId);
		distanceView.setText(distance + " Kms");
		// Shows the wait time with a format suffix, e.g. "00:15 (hh:mm)".
		waitTimeView.setText(waitTime+" (hh:mm)");
		fareView.setText("Rs."+fare);
		rideFareView.setText("Rs. "+rideFare);
		couponFareView.setText("Rs. "+couponFare);
		finalFareView.setText("Rs. "+finalFare);
		
		// tripType must be non-null here or equals throws. A value such as "2" shows neither
		// optional row.
		if(tripType.equals("1")){
			waitFareView.setVisibility(View.VISIBLE);
			waitFareLabel.setVisibility(View.VISIBLE);
			
			waitFareView.setText("Rs. "+waitFare);
		}
		
		if(tripType.equals("3") || tripType.equals("4")){
			driverBattaLabel.setVisibility(View.VISIBLE);
			driverBattaView.setVisibility(View.VISIBLE);
			
			driverBattaView.setText("Rs. "+driverBatta);
		}
		
		// Stamp taken when the view is built, not when the trip ended. hh is a 12-hour clock with
		// an AM/PM marker, e.g. "09:05:30 PM".
		Date dateTime = Calendar.getInstance().getTime();
		
		sdf = new SimpleDateFormat("dd-MM-yyyy",Locale.ENGLISH);	
		timeSdf = new SimpleDateFormat("hh:mm:ss a",Locale.ENGLISH);		
		
		date = sdf.format(dateTime);
		time = timeSdf.format(dateTime);
		
		dateView.setText(date);
		timeView.setText(time);

		okButton.setOnClickListener(this);
	}

	public void setSummaryData(String distance,String waitTime, String fare,String finalFare,String couponFare,String bookingId,String waitFare,String tripType,String rideFare,String driverBatta) {
		
		this.distance = distance;
		this.waitTime = waitTime;
		this.fare = fare;
		this.finalFare = finalFare;
		this.couponFare = couponFare;
		this.bookingId = bookingId;
		this.waitFare = waitFare;
		this.tripType = tripType;
		this.rideFare = rideFare;
		this.driverBatta = driverBatta;
	}

	@Override
	public void onClick(View v) {
		
		
		Intent i = new Intent(getActivity(), HomeActivity.class);
		// With CLEAR_TOP, if HomeActivity is already in the task, the activities above it are
		// finished and that instance receives this intent.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		i.putExtra("avilEmptyKm", TimeUtil.INITIAL_DISTANCE);
		
		startActivity(i);
		// Finishes the host activity as well, then closes this dialog.
		getActivity().finish();
		getDialog().dismiss();

	}

}
