/*
 * Checks the home screen through its visible effects after a login: rows queued in the app's
 * database, the LoginPref preferences, the map marker, toasts and the activities it starts. queued
 * reads rows straight from the tables that TripAlertSender fills. loginWithFix prepares the
 * location manager and GPSPref before login, so the screen starts with a known position. Time
 * moves only when a test idles the main looper, and that is how the 5 s poll is stepped.
 */
package com.braravel.qsonlinemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.braravel.AppTestBase;
import com.braravel.taximeter.helpers.DatabaseHelper;
import com.braravel.taximeter.util.DateTimeUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The home screen: duty status, panic, menus, exit, the location marker and ping. */
public class HomeTest extends AppTestBase {

	/** The queued messages of a table that start with the given code. */
	public static List<String> queued(String table, String code) {
		// Column 1 holds the message text. The prefix ends with a comma, so a code "1" would not
		// match a row that starts ##15.
		List<String> rows = new ArrayList<>();
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM " + table, null);
		while (c.moveToNext()) {
			if (c.getString(1).startsWith("##" + code + ",")) {
				rows.add(c.getString(1));
			}
		}
		c.close();
		db.close();
		return rows;
	}

	/**
	 * Logs in on a device whose network location is known, with that fix saved by the last
	 * LocSaveTask run.
	 */
	private HomeActivity loginWithFix() throws InterruptedException {
		Location fix = fix(LocationManager.NETWORK_PROVIDER, 13.0827, 80.2751, System.currentTimeMillis());
		Context app = RuntimeEnvironment.getApplication();
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		// Coordinates are stored as the raw bits of the double in a long, the same encoding
		// LocationSaveTest.saved decodes, because SharedPreferences has no double type.
		app.getSharedPreferences("GPSPref", 0).edit().putLong("NetLat", Double.doubleToLongBits(13.0827))
				.putLong("NetLng", Double.doubleToLongBits(80.2751)).commit();
		return login();
	}

	@Test
	public void dutyStatusPanicMenusAndExit() throws Exception {
		HomeActivity home = loginWithFix();
		GoogleMap map = ((SupportMapFragment) home.getSupportFragmentManager()
				.findFragmentById(R.id.google_map)).getMap();
		// The marker sits exactly on the saved coordinates, hence the zero tolerance.
		LatLng marker = map.getMarkers().get(0).getPosition();
		assertEquals(13.0827, marker.latitude, 0);
		assertEquals(80.2751, marker.longitude, 0);

		// Panic before any click or ping still carries the time of the press.
		home.findViewById(R.id.ib_panic).performLongClick();
		// Fields follow sendPanicAlert's order: code 08, trip id 0, the imei the test device
		// reports, then today's date.
		assertTrue(queued("PanicAlert", "08").get(0).startsWith("##08,0,000000000000000," + DateTimeUtil.getDateString() + ","));
		assertEquals("Panic Alert Sent", ShadowToast.getTextOfLatestToast());

		home.findViewById(R.id.ib_off_duty).performClick();
		assertEquals(1, queued("VehicleStatus", "03").size());
		assertTrue(queued("VehicleStatus", "03").get(0).startsWith("##03,000000000000000,"));
		assertFalse(home.getSharedPreferences("LoginPref", 0).getBoolean("IsShowList", true));
		// The marker icon changes only after the next 5 s refresh, so the test idles before
		// checking it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(R.drawable.marker_break, map.getMarkers().get(0).getIcon().resourceId);
		home.findViewById(R.id.ib_on_duty).performClick();
		assertEquals(1, queued("VehicleStatus", "04").size());
		assertTrue(home.getSharedPreferences("LoginPref", 0).getBoolean("IsShowList", false));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(R.drawable.marker_normal, map.getMarkers().get(0).getIcon().resourceId);

		// Each menu button toggles only its own side panel, so two clicks on each bring both
		// panels back to GONE.
		View left = home.findViewById(R.id.sv_driver_status_menu), right = home.findViewById(R.id.sv_driver_Bookings_menu);
		home.findViewById(R.id.ib_menu_lft).performClick();
		home.findViewById(R.id.ib_menu_rght).performClick();
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
		home.findViewById(R.id.ib_menu_lft).performClick();
		home.findViewById(R.id.ib_menu_rght).performClick();
		assertEquals(View.GONE, left.getVisibility());
		assertEquals(View.GONE, right.getVisibility());

		// Exit queues exactly one logout row 02, empties LoginPref completely and ends on the
		// login screen, with home finishing.
		home.findViewById(R.id.ib_exit).performClick();
		assertEquals(1, queued("VehicleStatus", "02").size());
		assertTrue(home.getSharedPreferences("LoginPref", 0).getAll().isEmpty());
		assertTrue(runUntil(() -> host.screen instanceof LoginActivity));
		assertTrue(home.isFinishing());
	}

	@Test
	public void backLogsOutAndLeavesForTheLauncher() throws Exception {
		HomeActivity home = login();
		// Back is pressed only after the home screen has set trackingIntent. It then queues logout
		// 02 and starts a home-category intent rather than the login screen.
		assertTrue(runUntil(() -> home.trackingIntent != null));
		home.onBackPressed();
		assertEquals(1, queued("VehicleStatus", "02").size());
		assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(home.isFinishing());
	}

	@Test
	public void locationPingEverySecondRefresh() throws Exception {
		loginWithFix();
		// onCreate refreshed once and sent nothing. The poll refreshes every 5 s, every second
		// refresh sending.
		assertEquals(0, queued("VehicleStatus", "15").size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		List<String> pings = queued("VehicleStatus", "15");
		assertEquals(1, pings.size());
		// This is the ping layout from sendLocation: code 15, trip id 0, imei, then the latitude
		// and longitude of the saved network fix.
		assertTrue(pings.get(0), pings.get(0).startsWith("##15,0,000000000000000,13.0827,80.2751,"));
		// Worked count: 0 pings after login, 1 after 5 s, still 1 at 10 s and 2 at 15 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, queued("VehicleStatus", "15").size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(2, queued("VehicleStatus", "15").size());
	}
}
