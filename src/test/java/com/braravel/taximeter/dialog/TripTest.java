/*
 * Runs a booking from acceptance to trip end on top of TripBase's simulated fixes and 5 s ticks:
 * accept logs in, puts the device fix 0.018 degrees south of the chosen row's pickup, waits until
 * that fix is saved and accepts the row, ending on the customer location screen. start presses
 * Start and Yes and waits for the tariff's distance service, returning the trip screen. Tests then
 * drive north in 0.008-degree steps from the lat and lng that accept sets, so accept must come
 * first, and check the fare shown, the lines backOffice received and the end-of-trip summary. Row
 * 0 is a meter booking, row 1 a package and row 2 outstation.
 */
package com.braravel.taximeter.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.braravel.qsonlinemeter.HomeActivity;
import com.braravel.qsonlinemeter.R;
import com.braravel.qsonlinemeter.UserLocationActivity;
import com.braravel.taximeter.TripBase;
import com.braravel.taximeter.meter.MeterDistanceCalcService;
import com.braravel.taximeter.meter.MeterTariffActivity;
import com.braravel.taximeter.osupdown.OSDistanceCalcService;
import com.braravel.taximeter.osupdown.OSUpDownActivity;
import com.braravel.taximeter.packages.PackageDistanceCalcService;
import com.braravel.taximeter.packages.PackageTariffActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A booking accepted on the home list, driven to the customer and on the meter. */
public class TripTest extends TripBase {
	/** The driver's fix: 0.018 degrees (2 km) south of the row's pickup point. */
	double lat, lng;

	UserLocationActivity accept(int row) throws Exception {
		HomeActivity home = login();
		ListView list = home.findViewById(R.id.lv_customer_list);
		// The adapter is filled after login, so the test waits until it holds the row asked for.
		assertTrue(runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > row));
		// A fresh view of the row is built from the adapter, and its accept button is the one
		// clicked.
		View item = list.getAdapter().getView(row, null, list);
		// Pickup latitude and longitude per row, at indexes 2 × row and 2 × row + 1; row 0's
		// 13.0827 is the FromLat the accept passes on.
		double[] pickup = {13.0827, 80.2751, 13.0418, 80.2341, 12.9941, 80.1709};
		// At about 111.2 km per degree of latitude, 0.018 degrees is about 2.0 km, the distance
		// the customer screen shows.
		lat = pickup[2 * row] - 0.018;
		lng = pickup[2 * row + 1];
		// The location saver the home screen started takes the fix into GPSPref.
		assertTrue(runUntil(() -> {
			// Each poll sends a new fix 5 s later, until the saver has stored this latitude.
			gps(lat, lng);
			// The latitude is stored as raw long bits, so it reads back exactly and == can compare
			// it.
			return savedGpsLat() == lat;
		}));
		item.findViewById(R.id.ib_accept).performClick();
		dialog(home, "Acceptance").findViewById(R.id.tv_yes).performClick();
		assertTrue(runUntil(() -> host.screen instanceof UserLocationActivity));
		return (UserLocationActivity) host.screen;
	}

	static double savedGpsLat() {
		return Double.longBitsToDouble(prefs("GPSPref").getLong("GPSLat", 0));
	}

	/** Start, Yes: the tariff's trip screen, with its service created. */
	<T extends Service> FragmentActivity start(UserLocationActivity customer, Class<T> service) throws Exception {
		customer.findViewById(R.id.ib_start).performClick();
		dialog(customer, "TripStart").findViewById(R.id.tv_yes).performClick();
		// The wait ends once a service of the tariff's type is among those host holds.
		assertTrue(runUntil(() -> host.services.stream().anyMatch(service::isInstance)));
		return (FragmentActivity) host.screen;
	}

	boolean received(String prefix) throws InterruptedException {
		return runUntil(() -> backOffice.getReceivedLines().stream().anyMatch(l -> l.startsWith(prefix)));
	}

	@Test
	public void customerLocationShowsTheRouteAndStartsTheTrip() throws Exception {
		UserLocationActivity customer = accept(0);
		assertEquals("Anand Raj", text(customer.getWindow().getDecorView(), R.id.tv_user_name));
		assertTrue(runUntil(() -> "2.0 km".equals(text(customer.getWindow().getDecorView(), R.id.tv_distance))));

		LocationManager manager = (LocationManager) customer.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// The default true makes the wait hold out until the app has actually written false.
		assertTrue(runUntil(() -> !prefs("GPSPref").getBoolean("IsGPSEnabled", true)));
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		customer.findViewById(R.id.ib_start).performClick();
		// With GPS off, Start asks to enable location instead of opening the start dialog, as the
		// null lookup below confirms.
		assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Location settings is not enabled. Do you want to enable location?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(customer.getSupportFragmentManager().findFragmentByTag("TripStart"));

		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertTrue(runUntil(() -> prefs("GPSPref").getBoolean("IsGPSEnabled", false)));
		FragmentActivity trip = start(customer, MeterDistanceCalcService.class);
		assertTrue(trip instanceof MeterTariffActivity);
		long tripId = trip.getIntent().getLongExtra("tripId", 0);
		// The trip id is today's date as yyyyMMdd followed by 01.
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()) + "01", String.valueOf(tripId));
		assertTrue(received("##10," + tripId + ",000000000000000,0.0,0.0,"));
		String start = backOffice.getReceivedLines().stream().filter(l -> l.startsWith("##10,")).findFirst().get();
		// The start line ends with the lat and lng of the driver's fix, then booking 5001 among
		// the fields after it.
		assertTrue(start, start.endsWith(",1," + lat + "," + lng + ",101,5001,11,201,T0K3N201,5,@@"));
	}

	@Test
	public void meterTripShowsTheFare() throws Exception {
		FragmentActivity meter = start(accept(0), MeterDistanceCalcService.class);
		for (int step = 1; step <= 5; step++) {
			// Each step is 0.008 degrees further north of the start fix and is taken within one
			// tick.
			drive(lat + 0.008 * step, lng);
		}
		// Two more ticks let the service and screen take the last fix before the screen is read.
		idle(2);
		View screen = meter.getWindow().getDecorView();
		// 5 steps of 0.8903 km and 0.02 km for each whole km reached: 4.5516 km, 0.5516 past the
		// 4 km minimum at Rs 12/km on the Rs 50 start fare.
		assertEquals("4.55 km", text(screen, R.id.tv_distance));
		assertEquals("Rs 12.0/km", text(screen, R.id.tv_fare));
		// 50 + 0.5516 × 12 = 56.6192, shown as 56.62.
		assertEquals("Rs.56.62", text(screen, R.id.tv_total_fare));
	}

	@Test
	public void packageTripStepsToTheNextTier() throws Exception {
		FragmentActivity pack = start(accept(1), PackageDistanceCalcService.class);
		assertTrue(pack instanceof PackageTariffActivity);
		View screen = pack.getWindow().getDecorView();
		// One step leaves the trip inside the first tier, so the base Rs 800 is shown.
		drive(lat + 0.008, lng);
		idle(1);
		assertEquals("4 Hrs - 40.0 Kms (Rs 10.0/addtKm - Rs 100.0/addtHr)", text(screen, R.id.tv_fare));
		assertEquals("Rs.800", text(screen, R.id.tv_total_fare));
		// Each step adds about 0.91 km; driving stops once the TotalKm kept in TariffPref passes
		// 40.
		for (int step = 2; tariff("TotalKm") <= 40; step++) {
			drive(lat + 0.008 * step, lng);
		}
		idle(3);
		// The package table the accept answered is the tier list: past 40 km the 8 h / 80 km
		// tier's Rs 1500 becomes the base, extra km counted from 40.
		assertEquals("8 Hrs - 80.0 Kms (Rs 10.0/addtKm - Rs 100.0/addtHr)", text(screen, R.id.tv_fare));
		// The expected fare is worked from the stored km: at 40.5 km it is 1500 + 0.5 × 10 = 1505,
		// shown "Rs.1505", as the pattern drops trailing zeros.
		assertEquals("Rs." + new DecimalFormat("##.##").format(1500 + (tariff("TotalKm") - 40) * 10),
				text(screen, R.id.tv_total_fare));
	}

	@Test
	public void outstationTripChargesKmTimesRate() throws Exception {
		FragmentActivity outstation = start(accept(2), OSDistanceCalcService.class);
		// Row 2's booking opens the outstation screen, at Rs 9 per km.
		assertTrue(outstation instanceof OSUpDownActivity);
		drive(lat + 0.008, lng);
		drive(lat + 0.016, lng);
		idle(2);
		View screen = outstation.getWindow().getDecorView();
		// 2 x 0.8903 km + 2 x 0.02 km = 1.8206 km at Rs 9/km.
		assertEquals("Rs 9.0/km", text(screen, R.id.tv_fare));
		assertEquals("1.82 km", text(screen, R.id.tv_distance));
		// 1.8206 × 9 = 16.3854, shown as 16.39 with no Rs prefix.
		assertEquals("16.39", text(screen, R.id.tv_total_fare));
	}

	@Test
	public void tripEndSubmitsTheTripAndShowsTheSummary() throws Exception {
		FragmentActivity meter = start(accept(0), MeterDistanceCalcService.class);
		drive(lat + 0.008, lng);
		idle(1);
		long tripId = meter.getIntent().getLongExtra("tripId", 0);
		View summary = endTrip(meter);

		StringBuilder stopped = new StringBuilder();
		// Each stopped-service intent is taken in turn until none is left, collecting the short
		// class names.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
			stopped.append(i.getComponent().getShortClassName()).append(' ');
		}
		// Ending the trip stops all three distance services, not just the meter's.
		assertTrue(stopped.toString(), stopped.toString().contains("MeterDistanceCalcService")
				&& stopped.toString().contains("PackageDistanceCalcService")
				&& stopped.toString().contains("OSDistanceCalcService"));
		// One step of about 0.91 km is all the trip covered.
		assertEquals("0.91 Kms", text(summary, R.id.tv_distance));
		// 0.91 km is under the 4 km minimum, so the fare stays at the Rs 50 start fare.
		assertEquals("Rs. 50", text(summary, R.id.tv_final_fare));
		// The end line starts with ##11 and this trip's id.
		assertTrue(received("##11," + tripId + ",000000000000000,"));

		summary.findViewById(R.id.tv_ok).performClick();
		// OK on the summary leads back to the home screen.
		assertTrue(runUntil(() -> host.screen instanceof HomeActivity));
	}
}
