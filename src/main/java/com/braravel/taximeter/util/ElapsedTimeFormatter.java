/*
 * Turns a count of seconds into zero-padded clock text. Both methods split the seconds into hours,
 * minutes and seconds the same way; formatHm drops the seconds instead of rounding them. The parts
 * and results live in instance fields that each call overwrites.
 */
package com.braravel.taximeter.util;

/**
 * Provides methods for formatting a time value as hh:mm:ss or hh:mm
 *
 */
public class ElapsedTimeFormatter {

	String secondsText;
	String minutesText;
	String hoursText;
	String fullText;
	String shortText;
	long seconds;
	long minutes = 0, hours = 0;

	public String formatHms(Long time) {

		// Minutes and hours are instance fields, so each call starts them again from zero.
		seconds = time;
		minutes = 0;
		hours = 0;
		// For example, 3725 gives 62 minutes and 5 seconds, then 1 hour and 2 minutes, so the
		// result is "01:02:05".
		if (seconds >= 60) {
			minutes = seconds / 60;
			seconds = seconds % 60;
			if (minutes >= 60) {
				hours = minutes / 60;
				minutes = minutes % 60;
			}
		}

		if (seconds < 10)
			secondsText = "0" + seconds;
		else
			secondsText = String.valueOf(seconds);
		if (minutes < 10)
			minutesText = "0" + minutes;
		else
			minutesText = String.valueOf(minutes);

		// Hours are not capped, so 100 hours or more print with three or more digits.
		if (hours < 10)
			hoursText = "0" + hours;
		else
			hoursText = String.valueOf(hours);

		fullText = hoursText + ":" + minutesText + ":" + secondsText;
		return fullText;

	}

	public String formatHm(Long time) {

		seconds = time;
		minutes = 0;
		hours = 0;
		if (seconds >= 60) {
			minutes = seconds / 60;
			seconds = seconds % 60;
			if (minutes >= 60) {
				hours = minutes / 60;
				minutes = minutes % 60;
			}
		}

		if (seconds < 10)
			secondsText = "0" + seconds;
		else
			secondsText = String.valueOf(seconds);
		if (minutes < 10)
			minutesText = "0" + minutes;
		else
			minutesText = String.valueOf(minutes);

		if (hours < 10)
			hoursText = "0" + hours;
		else
			hoursText = String.valueOf(hours);

		// 3725 gives "01:02", and 59 gives "00:00", since the leftover seconds are dropped.
		shortText = hoursText + ":" + minutesText;
		return shortText;

	}

}
