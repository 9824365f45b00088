/*
 * Formats a number of minutes as zero-padded hh:mm, so 125 gives "02:05". The static fields are
 * shared and overwritten on each call.
 */
package com.braravel.taximeter.util;

public class MinutesFormatter {

	private static String hoursText;
	private static String minutesText;
	private static String result;
	private static int hours;
	private static int minutes;

	public static String formatMinutes(int time) {

		hours = time / 60;
		minutes = time % 60;

		if (hours < 10)
			hoursText = "0" + hours;
		else
			hoursText = String.valueOf(hours);
		if (minutes < 10)
			minutesText = "0" + minutes;
		else
			minutesText = String.valueOf(minutes);

		result = hoursText + ":" + minutesText;
		return result;

	}

}
