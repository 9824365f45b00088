package com.braravel.taximeter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.braravel.AppTestBase;
import com.braravel.qsonlinemeter.R;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Trips: the device plays GPS fixes and the passing of the services' 5 s ticks. */
public abstract class TripBase extends AppTestBase {
	/**
	 * Captured before any test changes the default zone, so restoreZone can put back the zone the
	 * run began with.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	/**
	 * Starts at wall-clock time; gps adds 5 s before each fix, so every fix is strictly newer than
	 * the last.
	 */
	private long fixTime = System.currentTimeMillis();

	/** The device's clock reads noon, so the meter runs at its day rate. */
	@Before
	public void noon() {
		hourOfDay(12);
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	protected static void hourOfDay(int hour) {
		// Hours to add to UTC for the device to read the given hour, kept in -12..+11. The +36
		// keeps the left side of % non-negative. Example: hour 12 at 03 UTC gives (12 - 3 + 36) %
		// 24 - 12 = 9, i.e. UTC+9.
		int offset = (hour - LocalTime.now(ZoneOffset.UTC).getHour() + 36) % 24 - 12;
		// SimpleTimeZone takes its offset in milliseconds, 3 600 000 per hour.
		TimeZone.setDefault(new SimpleTimeZone(offset * 3600000, "device"));
	}

	/** The GPS and network providers report a fix, 5 s after the last one. */
	protected void gps(double lat, double lng) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Advanced once per call, so both providers report the same time.
		fixTime += 5000;
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location fix = fix(provider, lat, lng, fixTime);
			// Elapsed realtime in nanoseconds, taken from the same millisecond clock: 5000 ms
			// becomes 5 000 000 000 ns.
			fix.setElapsedRealtimeNanos(fixTime * 1000000);
			shadowOf(manager).simulateLocation(fix);
		}
	}

	/** A fix, then one 5 s tick in which the location saver and the trip service take it. */
	protected void drive(double lat, double lng) {
		gps(lat, lng);
		idle(1);
	}

	protected static void idle(int ticks) {
		// 5L keeps the product a long; each tick moves the main looper's clock by 5 s and runs
		// what falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5L * ticks));
	}

	/** Creates the service the app started next, as the platform would. */
	protected static <T extends Service> ServiceController<T> started(Class<T> type) {
		// Takes the next intent from the queue of started services, so each call checks the next
		// service in start order.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create();
	}

	protected static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	protected static double tariff(String key) {
		// Tariff values are stored as the raw bits of a double in a long; a missing key reads as
		// 0.0.
		return Double.longBitsToDouble(prefs("TariffPref").getLong(key, 0));
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static View dialog(FragmentActivity activity, String tag) {
		// Runs pending main-thread work first, so a dialog fragment shown by the preceding click
		// is attached before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog()
				.getWindow().getDecorView();
	}

	/** Stop, Yes: returns the trip summary's view. */
	protected static View endTrip(FragmentActivity trip) {
		trip.findViewById(R.id.tv_stop).performClick();
		// Stop only asks for confirmation; the trip ends on this Yes.
		dialog(trip, "TripEndAlertDialog").findViewById(R.id.tv_yes).performClick();
		return dialog(trip, "TripEndDialog");
	}
}
