/*
 * Builds text for the current local date and time from a fresh Calendar on each call. The static
 * fields only hold the latest call's intermediate values and are shared by every caller.
 */
package com.braravel.taximeter.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Defines the methods used to get the current date and time in different formats
 */
public class DateTimeUtil {

	private static Calendar calendar;
	private static int day;
	private static int month;
	private static int year;
	private static String compactDate;
	private static String dayText;
	private static String monthText;
	private static String timeText;
	private static Date now;

	public static String getDateString() {

		calendar = Calendar.getInstance();
		day = calendar.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH starts at 0, so 1 is added to get month numbers 1 to 12.
		month = calendar.get(Calendar.MONTH) + 1;
		year = calendar.get(Calendar.YEAR);
		// There is no zero padding: month 3 and day 5 give year-3-5.
		return (year + "-" + month + "-" + day);
	}

	public static String getTimeString() {

		calendar = Calendar.getInstance();
		// HH gives a 24-hour clock, so the output looks like 21:07:09.
		SimpleDateFormat simpleFormat = new SimpleDateFormat("HH:mm:ss",
				Locale.ENGLISH);
		now = calendar.getTime();
		timeText = simpleFormat.format(now);
		return timeText;
	}

	public static String getCompactDate() {

		calendar = Calendar.getInstance();
		day = calendar.get(Calendar.DAY_OF_MONTH);
		month = calendar.get(Calendar.MONTH) + 1;
		year = calendar.get(Calendar.YEAR);

		if (month < 10) {
			monthText = "0" + month;
		} else {
			monthText = String.valueOf(month);
		}
		if (day < 10) {
			dayText = "0" + day;
		} else {
			dayText = String.valueOf(day);
		}

		// monthText is a String, so this concatenates instead of adding: month 3 and day 5 give
		// year followed by 0305.
		compactDate = year + monthText + dayText;
		return compactDate;
	}

}
