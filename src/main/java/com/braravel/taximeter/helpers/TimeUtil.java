/*
 * Static helpers that give the current date and time in fixed English formats, plus shared
 * constants such as the "##" and "@@" message markers and starting totals. Both date helpers treat
 * any time from 23:00 onward as the next day.
 */
package com.braravel.taximeter.helpers;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
	public static final CharSequence START_MARKER = "##";
	public static final CharSequence END_MARKER = "@@";	
	public static final Double MIN_STEP_KM = 0.015;
	public static final Double WAIT_STEP_KM = 0.010;
	public static final Double INITIAL_TOTAL = 0.0;
	public static final Double INITIAL_DISTANCE = 0.0;
	public static final Double INITIAL_FARE = 0.0;	
	public static final Double MAX_STEP_KM = 1.0;	
	
	/**
	 * Returns the current date at midnight in the default time zone. During hour 23 it returns the
	 * next day instead; for example, 23:30 on the 5th gives the 6th.
	 */
	public static Date getCurrentDate() {
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);			
		if(hour == 23){						
			int maxDate = cal.getActualMaximum(Calendar.DATE);					
			if(maxDate == Calendar.DATE){				
				cal.add(Calendar.MONTH, 1);
				int maxMonth = cal.getActualMaximum(Calendar.MONTH);
				if(maxMonth == Calendar.MONTH){
					cal.add(Calendar.YEAR, 1);
				}
			}
			// Adding one day carries over into the next month and year by itself; for example, the
			// last day of December at 23:10 becomes 1 January of the next year.
			cal.add(Calendar.DATE, 1);
		}				
		SimpleDateFormat today = new SimpleDateFormat("dd MMM yyyy",Locale.ENGLISH);										    	
	    Date tmpDate = cal.getTime();   		    	    	    	    	    	    
	    try {	    	
	    	// Formatting and then parsing back with "dd MMM yyyy" drops the time of day.
	    	tmpDate = today.parse(today.format(tmpDate));
    	} catch (ParseException e) {
    		e.printStackTrace();
    	}		
		return tmpDate;		
	}
	
	/**
	 * Formatting with "hh:mm a" and parsing back keeps only the hour and minute, so the Time falls
	 * on 1 January 1970 in the default time zone. Returns null if parsing fails.
	 */
	public static Time getCurrentTime() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(cal.getTime());
		SimpleDateFormat todayTime = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
		java.sql.Time tmpTime = null;
		Date tmpDate = cal.getTime();
    	try {    		    			
			tmpTime = new java.sql.Time(todayTime.parse(todayTime.format(tmpDate)).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return tmpTime;		
	}		
	
	/**
	 * Uses the same hour-23 rule as getCurrentDate and returns the day as "dd MMM yyyy" text.
	 */
	public static String getCurrentDateString(){
		Calendar cal =Calendar.getInstance();			
		int hour = cal.get(Calendar.HOUR_OF_DAY);			
		if(hour == 23){						
			int maxDate = cal.getActualMaximum(Calendar.DATE);					
			if(maxDate == Calendar.DATE){				
				cal.add(Calendar.MONTH, 1);
				int maxMonth = cal.getActualMaximum(Calendar.MONTH);
				if(maxMonth == Calendar.MONTH){
					cal.add(Calendar.YEAR, 1);
				}
			}
			cal.add(Calendar.DATE, 1);
		}
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy",Locale.ENGLISH);
		Date tmpDate = cal.getTime();
		String currentDate = sdf.format(tmpDate);
		return currentDate;
	}
	
	/**
	 * Twelve-hour time with an AM/PM marker; for example, 14:05 gives "02:05 PM". Adding 0 hours
	 * leaves the time unchanged.
	 */
	public static String getCurrentTimeString(){
		Calendar cal =Calendar.getInstance();	
		SimpleDateFormat df = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);		
		cal.add(Calendar.HOUR, 0);
		Date tmpDate = cal.getTime();
		String currentTime = df.format(tmpDate);
		return currentTime;
	}
	
	/**
	 * Twenty-four-hour time; for example, 14:05 gives "14:05".
	 */
	public static String getCurrentTime24HourString(){
		Calendar cal =Calendar.getInstance();	
		SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.ENGLISH);		
		cal.add(Calendar.HOUR, 0);
		Date tmpDate = cal.getTime();
		String currentTime = df.format(tmpDate);
		return currentTime;
	}
}
