package com.braravel.taximeter.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.braravel.qsonlinemeter.HomeTest;
import com.braravel.qsonlinemeter.LocSaveService;
import com.braravel.qsonlinemeter.R;
import com.braravel.qsonlinemeter.UserLocationActivity;
import com.braravel.taximeter.TripBase;
import com.braravel.taximeter.osupdown.OSDistanceCalcService;
import com.braravel.taximeter.osupdown.OSUpDownActivity;
import com.braravel.taximeter.packages.PackageDistanceCalcService;
import com.braravel.taximeter.packages.PackageTariffActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowInstrumentation;

/** The fare rules of the three trip services and of the trip end, driven by GPS fixes. */
public class FareRulesTest extends TripBase {
	/** Degrees of latitude to km, as the app measures (earth radius 6376.5 km). */
	static final double KM = Math.PI / 180 * 6376.5;
	/**
	 * At most two decimals, trailing zeros dropped, rounded half-even in the default locale, so
	 * 52.880 prints as "52.88" and 250.0 as "250".
	 */
	static final DecimalFormat TWO = new DecimalFormat("##.##");
	ServiceController<? extends Service> service;
	boolean saving;

	/** Opens the trip screen with the tariff bundle, the driver standing at 13.0, 80.0. */
	<A extends FragmentActivity> A trip(Class<A> screen, Class<? extends Service> calc, Object... tariff) {
		// LocSaveService is built once per test, so a second trip() in the same test reuses it and
		// the driver is not moved back to 13.0, 80.0.
		if (!saving) {
			Robolectric.buildService(LocSaveService.class).create();
			idle(1);
			drive(13.0, 80.0);
			saving = true;
		}
		Bundle extras = new Bundle();
		extras.putLong("tripId", 2024010101);
		// The tariff is name/value pairs. Integer values go in as ints and every other value is
		// cast to Double, so a Long or Float value throws, and an odd count runs past the end.
		for (int i = 0; i < tariff.length; i += 2) {
			if (tariff[i + 1] instanceof Integer) {
				extras.putInt((String) tariff[i], (Integer) tariff[i + 1]);
			} else {
				extras.putDouble((String) tariff[i], (Double) tariff[i + 1]);
			}
		}
		A activity = open(screen, new Intent().putExtras(extras));
		service = started(calc);
		return activity;
	}

	/** The last location ping queued, split into its fields. */
	static String[] lastPing() {
		List<String> pings = HomeTest.queued("VehicleStatus", "15");
		// Field 7 of a ping is its speed. An empty queue throws here instead of returning nothing.
		return pings.get(pings.size() - 1).split(",");
	}

	@Test
	public void meterFare() {
		MeterTariffActivity meter = trip(MeterTariffActivity.class, MeterDistanceCalcService.class, "tariffId", 1,
				"StartFare", 50.0, "MinKm", 1.0, "DayAddtFare", 10.0, "NightAddtFare", 20.0, "WaitFare", 2.0,
				"RideFare", 3.0, "CouponFare", 4.0);
		// 0.005 degree of latitude is 0.005 * 111.291 = 0.55645 km, still under the 1 km MinKm, so
		// only the start fare is charged.
		drive(13.005, 80.0);
		assertEquals(0.005 * KM + 0.02, tariff("TotalKm"), 1e-9);
		assertEquals(50.0, tariff("TotalFare"), 0);
		// A 0.025 degree step, about 2.78 km in one fix.
		drive(13.030, 80.0);
		drive(13.0301, 80.0);
		drive(13.0351, 80.0);
		// The jump re-anchors uncounted and the jitter moves nothing: the last step is measured
		// from the jump's point.
		double km = 0.005 * KM + 0.02 + 0.0051 * KM;
		assertEquals(km, tariff("TotalKm"), 1e-9);
		// With km = 0.55645 + 0.02 + 0.56758 = 1.14403, the day fare is 50 + 0.14403 * 10 = 51.44.
		assertEquals(50 + (km - 1) * 10, tariff("TotalFare"), 1e-9);
		assertEquals("Rs 10.0/km", prefs("TariffPref").getString("MeterFare", ""));

		// 12 still passes (the first at the start) make a waiting minute; 12 ticks a ride minute.
		idle(7);
		assertEquals("00:00", prefs("TariffPref").getString("Duration", ""));
		idle(3);
		assertEquals("00:00", prefs("TariffPref").getString("WaitingTime", "00:00"));
		idle(1);
		assertEquals("00:01", prefs("TariffPref").getString("WaitingTime", ""));
		assertEquals("00:01", prefs("TariffPref").getString("Duration", ""));
		assertEquals(2.0, tariff("TotalWaitFare"), 0);
		assertEquals(3.0, tariff("TotalRideFareStr"), 0);
		// 53 is the 50 start fare plus the 3 ride fare. With 2 of waiting this makes 56.44.
		assertEquals(53 + (km - 1) * 10 + 2, tariff("TotalFare"), 1e-9);

		// At 02:00 the night rate of 20 per km applies, so the same km now cost 53 + 0.14403 * 20
		// + 2 = 57.88.
		hourOfDay(2);
		idle(1);
		assertEquals("Rs 20.0/km", prefs("TariffPref").getString("MeterFare", ""));
		double fare = 53 + (km - 1) * 20 + 2;
		assertEquals(fare, tariff("TotalFare"), 1e-9);

		// Trip end: the fare less waiting and ride fare; payable is the fare less the coupon.
		View summary = endTrip(meter);
		// The summary fare is 57.88 - 2 - 3 = 52.88, and the payable is 57.88 - 4 = 53.88. Note
		// "Rs." has no space here but the other fields do.
		assertEquals("Rs." + TWO.format(fare - 5), text(summary, R.id.tv_fare));
		assertEquals("Rs. 2", text(summary, R.id.tv_waitFare));
		assertEquals("Rs. 3", text(summary, R.id.tv_ridefare));
		assertEquals("Rs. 4", text(summary, R.id.tv_coupon_fare));
		assertEquals("Rs. " + TWO.format(fare - 4), text(summary, R.id.tv_final_fare));
	}

	@Test
	public void packageFareWithoutTiersKeepsTheLimitPassedFirst() throws Exception {
		prefs("PackageInfo").edit().putString("PackStatus", "0").commit();
		trip(PackageTariffActivity.class, PackageDistanceCalcService.class, "tariffId", 2, "packageFares", 800.0,
				"packageKm", 0.5, "packageHrs", 1, "addtFare", 10.0, "addtHour", 100.0);
		drive(13.005, 80.0);
		double km = 0.005 * KM + 0.02;
		// 800 + (0.57645 - 0.5) * 10 = 800.76. Only the km past packageKm are charged.
		assertEquals(800 + (km - 0.5) * 10, tariff("TotalFare"), 1e-9);
		// The ping's speed: the 5 s step from 13.0 in km/h.
		assertEquals(0.005 * KM * 720, Double.parseDouble(lastPing()[7]), 1e-6);
		service.destroy();

		// A 0 h package: its hour is past after the first second, so the time since goes at the
		// hour rate (whole seconds at Rs 100/h) and extra km are not charged.
		trip(PackageTariffActivity.class, PackageDistanceCalcService.class, "tariffId", 2, "packageFares", 800.0,
				"packageKm", 0.5, "packageHrs", 0, "addtFare", 10.0, "addtHour", 100.0);
		// Real time, so more than one whole second passes after the trip starts.
		Thread.sleep(1100);
		idle(1);
		drive(13.010, 80.0);
		// At Rs 100 per hour one second costs 100 / 3600 = 1/36, so the extra fare times 36 gives
		// the charged seconds.
		double seconds = (tariff("TotalFare") - 800) * 36;
		assertEquals(Math.rint(seconds), seconds, 1e-6);
		// Under 60 s, so the 10 per km for the 0.005 degree drive adds nothing.
		assertTrue(seconds + " s", seconds >= 1 && seconds < 60);
	}

	@Test
	public void packageTierChargesTimeAtTheHourRateAndKeepsTheRoute() throws Exception {
		prefs("PackageInfo").edit().putString("PackStatus", "1").putInt("PackSize", 1).putString("PackHour0", "8")
				.putString("PackKm0", "80").putString("PackAmount0", "1500").commit();
		PackageTariffActivity pack = trip(PackageTariffActivity.class, PackageDistanceCalcService.class,
				"tariffId", 2, "packageFares", 800.0, "packageKm", 40.0, "packageHrs", 0, "addtFare", 10.0,
				"addtHour", 100.0, "toLat", 13.1, "toLng", 80.1);
		GoogleMap map = ((SupportMapFragment) pack.getSupportFragmentManager().findFragmentById(R.id.google_map))
				.getMap();
		// The route comes from the Directions call to the back office, which can take seconds,
		// hence the 15 s wait.
		assertTrue(host.runUntil(() -> map.getPolylines().size() == 1, 15000));
		Thread.sleep(1100);
		idle(2);
		// Past the 0 h package the 8 h tier's Rs 1500 is the base; the seconds past the 0 h limit
		// go at Rs 100/h. The refreshes keep the route drawn.
		double seconds = (tariff("TotalFare") - 1500) * 36;
		assertEquals(Math.rint(seconds), seconds, 1e-6);
		assertTrue(seconds + " s", seconds >= 1 && seconds < 60);
		// Exactly one line after the refreshes: redrawing must replace the route, not add a second
		// copy.
		assertEquals(1, map.getPolylines().size());

		// Once the screen is gone, its duration timer no longer counts.
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(pack);
		long travelled = prefs("TariffPref").getLong("TravelledHourinSec", 0);
		// Real time again; the value has to stay the same across more than a second.
		Thread.sleep(1100);
		assertEquals(travelled, prefs("TariffPref").getLong("TravelledHourinSec", 0));
	}

	@Test
	public void outstationFareIsKmTimesRate() {
		OSUpDownActivity outstation = trip(OSUpDownActivity.class, OSDistanceCalcService.class, "tariffId", 3,
				"OSUpDownFare", 9.0, "DriverBatta", 250.0, "OutStationType", 3.0, "CouponFare", 20.0);
		drive(13.005, 80.0);
		drive(13.010, 80.0);
		// 0.010 * 111.291 + 0.02 = 1.13291 km, so the fare is 10.196.
		double km = 0.010 * KM + 0.02;
		assertEquals(km, tariff("TotalKm"), 1e-9);
		assertEquals(km * 9, tariff("TotalFare"), 1e-9);
		// A minute is 12 ticks of 5 s.
		idle(9);
		assertEquals("00:00", prefs("TariffPref").getString("Duration", ""));
		idle(1);
		assertEquals("00:01", prefs("TariffPref").getString("Duration", ""));

		// Trip end: the batta is the extra charge, added to the payable after the coupon.
		View summary = endTrip(outstation);
		assertEquals("Rs. 250", text(summary, R.id.tv_battaFare));
		assertEquals("Rs." + TWO.format(km * 9), text(summary, R.id.tv_fare));
		// 10.196 - 20 + 250 = 240.196, which prints as "240.2". The payable goes below the fare
		// only through the coupon.
		assertEquals("Rs. " + TWO.format(km * 9 - 20 + 250), text(summary, R.id.tv_final_fare));
	}

	/** The customer screen sends the speed of the 10 s between its sends, and starts the trip in a comma locale. */
	@Test
	public void customerScreenSendsItsSpeedAndStartsTheTripInAnyLocale() {
		Bundle booking = new Bundle();
		booking.putInt("tariffId", 1);
		booking.putDouble("avilEmptyKm", 2.5);
		prefs("GPSPref").edit().putBoolean("IsGPSEnabled", true).commit();
		UserLocationActivity customer = null;
		// 0.001 degree every 5 s tick: onCreate takes the first point, the third tick sends.
		for (int tick = 0; tick < 4; tick++) {
			// Doubles are stored as their raw long bits in GPSPref, so they must be written with
			// doubleToLongBits.
			prefs("GPSPref").edit().putLong("GPSLat", Double.doubleToLongBits(13.0 + 0.001 * tick))
					.putLong("GPSLng", Double.doubleToLongBits(80.0)).commit();
			if (tick == 0) {
				customer = open(UserLocationActivity.class, new Intent().putExtras(booking));
			} else {
				idle(1);
			}
		}
		// 0.001 degree per 5 s is 0.111291 / 5 * 3600 = 80.13 km/h. Over 10 s and 0.002 degree it
		// is the same.
		assertEquals(0.001 * KM / 5 * 3600, Double.parseDouble(lastPing()[7]), 1e-6);

		Locale locale = Locale.getDefault();
		// A German default formats decimals with a comma. The start message must still carry
		// "2.5".
		Locale.setDefault(Locale.GERMANY);
		try {
			customer.findViewById(R.id.ib_start).performClick();
			dialog(customer, "TripStart").findViewById(R.id.tv_yes).performClick();
		} finally {
			// Restored so the locale does not leak into later tests.
			Locale.setDefault(locale);
		}
		String start = HomeTest.queued("TaxiData", "10").get(0);
		assertTrue(start, start.contains(",2.5,0.33,"));
	}

	@Test
	public void tripIdCountsTheDaysTripsAndRestartsOnANewDay() {
		Bundle booking = new Bundle();
		booking.putInt("tariffId", 1);
		UserLocationActivity customer = open(UserLocationActivity.class, new Intent().putExtras(booking));
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The trip id is today's yyyyMMdd followed by a two-digit count of the day's trips.
		assertEquals(today + "01", customer.generateTripId().toString());
		assertEquals(today + "02", customer.generateTripId().toString());
		for (int trip = 3; trip < 10; trip++) {
			customer.generateTripId();
		}
		assertEquals(today + "10", customer.generateTripId().toString());

		long midnight = prefs("TripEndDetails").getLong("currentDate", 0);
		// Moving the stored day back 86 400 000 ms (one day) makes the next id restart at 01.
		prefs("TripEndDetails").edit().putLong("currentDate", midnight - 86400000).commit();
		assertEquals(today + "01", customer.generateTripId().toString());
	}
}
