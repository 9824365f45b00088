/*
 * Lets the user pick a pickup date and time, starting from the current moment, and returns the
 * choice to the booking screen. onActivityCreated finds the pickers and buttons, prepares a custom
 * toast and fills the pickers. Submit turns the picked values into strings, parses them back into
 * a Date and a Time, and rejects a past day, or a past time on the current day. An accepted choice
 * goes to SelfBooking.setDateTimeLabel as a server string and a display string before the dialog
 * closes. setBooking must have been called before Submit is tapped.
 */
package com.braravel.selfbooking;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.braravel.qsonlinemeter.R;
import com.braravel.taximeter.helpers.TimeUtil;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeDialog extends DialogFragment implements View.OnClickListener{

	TimePicker timePicker;
	DatePicker datePicker;
	TextView cancelView, submitView;
	LayoutInflater inflater;
	Toast toast;
	TextView toastMessageView;

	SelfBooking booking;
	Calendar calendar;
	
	/**
	 * formatTime writes displayTime as a side effect, and onClick reads it for the label text.
	 */
	String timeString,displayTime;
	View dialogView, toastView;

	int year,month,day,hour,minute;

	boolean ready = true;

	/**
	 * Three forms of the picked day: spaced for parsing, year-month-day for the server string and
	 * day-month-year for the label. None is zero-padded, so the 5th of month 3 gives "5 3 …" and
	 * "…-3-5".
	 */
	StringBuilder dateSpaced,dateIso,dateDash;
	Date date;
	Time time;

	private void initPickers(){
        calendar = Calendar.getInstance();
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        // Only the time picker is set from TimeUtil's 24-hour string, split on the colon, so
        // "14:05" sets hour 14 and minute 5; the date picker keeps its default day.
        String currentTime = TimeUtil.getCurrentTime24HourString();
        String[] timeParts = currentTime.split(":");
		timePicker.setCurrentHour(Integer.parseInt(timeParts[0]));
        timePicker.setCurrentMinute(Integer.parseInt(timeParts[1]));
    }

    /**
     * Does the same 12-hour conversion as SelfBooking.formatTime and also stores the result in
     * displayTime. Hour 0 gives 12 AM, 12 gives 12 PM and 13 gives 1 PM, and minute 5 is padded to
     * "05", so 13:05 becomes "1:05 PM".
     */
    private String formatTime(int hour, int minute) {

    	String aMpM = "AM";
    	String min = "";
    	if (hour>12) {
    		hour = hour-12;
    		aMpM = "PM";
    	}
    	else if (hour==0) {
    		hour = hour+12;
    		aMpM = "AM";
    	}
    	else if (hour==12) {
    		aMpM = "PM";
    	}
    	else{
    		aMpM = "AM";
    	}
    	
    	if (minute<10) 
    		min = "0"+minute ;
    	else
    		min = String.valueOf(minute);
    	
    	displayTime = hour + ":" + min + " " + aMpM;
    	return hour + ":" + min + " " + aMpM;
    	  
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		dialogView = inflater.inflate(R.layout.date_dialog_popup,container, false);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialogView;
	}
	
	public void setBooking(SelfBooking selectedBooking){
		booking = selectedBooking;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    cancelView = (TextView) dialogView.findViewById(R.id.tv_btn_cancel);
	    submitView = (TextView) dialogView.findViewById(R.id.tv_btn_submit);
        
        timePicker = (TimePicker) dialogView.findViewById(R.id.timePick);
        datePicker = (DatePicker) dialogView.findViewById(R.id.datePick);
          
        // This toast uses the custom enable_gps layout to show the past date and past time messages.
        toast = new Toast(getActivity());
        inflater = (LayoutInflater) getActivity().getSystemService( Activity.LAYOUT_INFLATER_SERVICE ); 
        toastView = inflater.inflate( R.layout.enable_gps, null );
        toastMessageView = (TextView) toastView.findViewById(R.id.tv_enable_gps);
        
        initPickers();
	 
	    cancelView.setOnClickListener(this);	
	    submitView.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		
		
		switch(v.getId()){
		case R.id.tv_btn_cancel:
		   	getDialog().dismiss();
			break;
		case R.id.tv_btn_submit:
			
			// These patterns match dateSpaced and formatTime's output; the parser also accepts a
			// single-digit day, month or hour, so "2:05 PM" parses to 14:05.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd MM yyyy",Locale.ENGLISH);			
			SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a",Locale.ENGLISH);

            int year = datePicker.getYear();
            // DatePicker months start at 0, so one is added to get the calendar month.
            int month = datePicker.getMonth()+1;
            int day = datePicker.getDayOfMonth();
            int hour = timePicker.getCurrentHour();
            int minute = timePicker.getCurrentMinute();        	 
            dateSpaced = new StringBuilder().append(day).append(" ")
					.append(month).append(" ")
					.append(year);
            dateIso = new StringBuilder().append(year).append("-")
					.append(month).append("-")
					.append(day);
            dateDash = new StringBuilder().append(day).append("-")
					 	.append(month).append("-")
						.append(year);
            timeString = formatTime(hour, minute);

    		// A failed parse is only printed; if date or time is then null, nothing below runs and
    		// the dialog stays open.
    		try {
				date = dateFormat.parse(dateSpaced.toString());
				time = new Time(timeFormat.parse(timeString).getTime());
			} catch (Exception e) {
				e.printStackTrace();
			}
    		
    		if (date != null && time != null) {
	    		// The time is compared only when the parsed day equals TimeUtil.getCurrentDate(),
	    		// so a later day is accepted at any hour.
	    		if (date.before(TimeUtil.getCurrentDate())) {
	    			toastMessageView.setText("Past date not allowed");
	        	    toast.setView(toastView);
		        	toast.setDuration(15000);	
			        toast.show();
	    		} else if (date.equals(TimeUtil.getCurrentDate())) {		    			
    				Time currentTime = TimeUtil.getCurrentTime();
    				if (time.before(currentTime)) {
    					
    	    			toastMessageView.setText("Past time not allowed");
    	        	    toast.setView(toastView);
    		        	toast.setDuration(15000);	
    			        toast.show();
    				} else {
    					// The server string joins dateIso with the Time's 24-hour text, so 2:05 PM
    					// gives "14:05:00" after the date; setDateTimeLabel then turns its colons
    					// into "$".
    					String pickupTime = dateIso+" "+time;
    					booking.setDateTimeLabel(pickupTime,dateDash+" "+displayTime);	
            			getDialog().dismiss();		      	
    				}
	    		} else {
	    			String pickupTime = dateIso+" "+time;
	    			booking.setDateTimeLabel(pickupTime,dateDash+"  "+displayTime);	
			    	getDialog().dismiss();
	    		}  
    		}    
		}
	}// end of on click
}//end of main class
