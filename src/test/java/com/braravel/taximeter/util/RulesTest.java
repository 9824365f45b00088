/*
 * Pins the results of the app's small helpers: the trip date string and Date, the compact yyyyMMdd
 * date, haversine distance, decoding of an encoded polyline, elapsed-seconds formatting and
 * compass bearing. The date test swaps the JVM default time zone so that the wall clock reads a
 * chosen hour, and restores it afterwards.
 */
package com.braravel.taximeter.util;

import static org.junit.Assert.assertEquals;

import com.braravel.taximeter.helpers.PolylineDecoder;
import com.braravel.taximeter.helpers.TimeUtil;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class RulesTest {

	/** A zone in which the wall clock now shows hour:30. */
	static TimeZone zoneAt(int hour) {
		// Minutes past UTC midnight right now, in 0..1439.
		long utcMinute = System.currentTimeMillis() / 60000 % 1440;
		// The double modulo keeps a negative difference in 0..1439. For example, at 01:40 UTC
		// (utcMinute 100) with hour 23: 1410 - 100 = 1310.
		long offset = ((hour * 60 + 30 - utcMinute) % 1440 + 1440) % 1440;
		// This folds the offset into -720..720. In the example, 1310 becomes -130, which gives
		// GMT-02:10, where it is 23:30 of the previous day.
		if (offset > 720) offset -= 1440;
		return TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+",
				Math.abs(offset) / 60, Math.abs(offset) % 60));
	}

	@Test
	public void tripDateRollsOverToTomorrowFrom2300() {
		TimeZone saved = TimeZone.getDefault();
		DateTimeFormatter format = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
		try {
			// At 22:30 both helpers give today's date; at 23:30 they already give tomorrow's. The
			// half hour leaves slack before the local hour changes.
			for (int hour : new int[] { 22, 23 }) {
				TimeZone.setDefault(zoneAt(hour));
				String expected = LocalDate.now().plusDays(hour == 23 ? 1 : 0).format(format);
				assertEquals(expected, TimeUtil.getCurrentDateString());
				assertEquals(expected, new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(TimeUtil.getCurrentDate()));
			}
		} finally {
			// The saved zone is restored so that later tests see the real default.
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void compactDateIsZeroPaddedYearMonthDay() {
		assertEquals(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), DateTimeUtil.getCompactDate());
	}

	@Test
	public void distanceIsHaversineKilometres() {
		// One degree along the equator comes out as 111.291 km, which matches an earth radius of
		// 6376.5 km.
		assertEquals(111.291, DistanceCalculator.calculateDistance(0.0, 0.0, 0.0, 1.0), 0.001);
		// a degree of longitude shrinks with cos(latitude)
		assertEquals(55.645, DistanceCalculator.calculateDistance(60.0, 0.0, 60.0, 1.0), 0.001);
		assertEquals(290.842, DistanceCalculator.calculateDistance(12.97, 77.59, 13.08, 80.27), 0.001);
		// Identical points must give exactly zero, not a value left over from rounding.
		assertEquals(0.0, DistanceCalculator.calculateDistance(12.97, 77.59, 12.97, 77.59), 0.0);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void polylineDeltasAccumulateWithTheirSigns() {
		// The expected points show that each decoded delta is added to the running latitude and
		// longitude, negative ones included.
		List<LatLng> points = PolylineDecoder.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
		double[][] expected = { { 38.5, -120.2 }, { 40.7, -120.95 }, { 43.252, -126.453 } };
		assertEquals(expected.length, points.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], points.get(i).latitude, 1e-9);
			assertEquals(expected[i][1], points.get(i).longitude, 1e-9);
		}
	}

	@Test
	public void elapsedSecondsAreSplitIntoHoursMinutesSeconds() {
		// 3725 s is 1 h 2 min 5 s.
		assertEquals("01:02:05", new ElapsedTimeFormatter().formatHms(3725L));
		assertEquals("00:10:00", new ElapsedTimeFormatter().formatHms(600L));
		assertEquals("00:00:59", new ElapsedTimeFormatter().formatHms(59L));
		assertEquals("01:02", new ElapsedTimeFormatter().formatHm(3725L));
		// One formatter, as the package trip keeps it: each call starts from its own value.
		ElapsedTimeFormatter formatter = new ElapsedTimeFormatter();
		assertEquals("01:02:05", formatter.formatHms(3725L));
		assertEquals("00:00:59", formatter.formatHms(59L));
		// 72000 s is 20 whole hours. formatHm drops the seconds, so 59 s shows as "00:00".
		assertEquals("20:00", formatter.formatHm(72000L));
		assertEquals("00:00", formatter.formatHm(59L));
	}

	@Test
	public void bearingIsInDegreesClockwiseFromNorth() {
		// Due east along the equator is 90°; due west is 270°.
		assertEquals(90.0, BearingCalculator.calculateBearing(0.0, 0.0, 0.0, 1.0), 1e-9);
		assertEquals(270.0, BearingCalculator.calculateBearing(0.0, 1.0, 0.0, 0.0), 1e-9);
		// On the sphere, the start bearing from (0,0) to (1,1) is slightly under 45°.
		assertEquals(44.9956, BearingCalculator.calculateBearing(0.0, 0.0, 1.0, 1.0), 1e-4);
	}
}
