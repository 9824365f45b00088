/*
 * Checks what LocSaveService leaves in the GPSPref preferences for other screens: the last GPS and
 * network coordinates, the battery level and whether location is on. It also checks that the
 * service prompts for location settings when both providers are off. Time advances through
 * host.run or by idling the main looper.
 */
package com.braravel.qsonlinemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.braravel.AppTestBase;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LocationSaveTest extends AppTestBase {
	final Application app = RuntimeEnvironment.getApplication();
	final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	final SharedPreferences gps = app.getSharedPreferences("GPSPref", 0);

	/**
	 * A missing key reads as 0 bits, which decodes to 0.0.
	 */
	double saved(String key) {
		return Double.longBitsToDouble(gps.getLong(key, 0));
	}

	@Test
	public void fixesAndBatteryAreSavedForTheScreens() throws Exception {
		// The battery broadcast is sticky and is sent before login, so the service finds level 57
		// whenever it reads it.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		login();
		assertTrue(runUntil(() -> host.services.stream().anyMatch(s -> s instanceof LocSaveService)));
		host.run(5500); // the first save asks for location updates
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 12.97, 77.59, 1000));
		shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 12.90, 77.50, 2000));
		// Each 5.5 s run covers one 5 s save cycle plus slack. The second cycle stores the two
		// fixes simulated between the runs.
		host.run(5500);
		assertEquals(12.97, saved("GPSLat"), 0);
		assertEquals(77.59, saved("GPSLng"), 0);
		assertEquals(12.90, saved("NetLat"), 0); // the newer of the two fixes
		assertEquals(77.50, saved("NetLng"), 0);
		assertEquals(57, gps.getInt("BatteryStatus", 0));
		assertTrue(gps.getBoolean("IsGPSEnabled", false));
	}

	@Test
	public void locationSettingsArePromptedOnce() throws Exception {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Robolectric.buildService(LocSaveService.class).create(); // as the platform does for the home screen
		// The 16 s span covers several cycles, yet each of the two prompts appears exactly once
		// and in this order, and IsGPSEnabled is stored as false.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		List<String> prompts = ShadowDialog.getShownDialogs().stream()
				.map(d -> shadowOf((AlertDialog) d).getMessage().toString()).collect(Collectors.toList());
		assertEquals(Arrays.asList("Location settings not enabled. Do you want to enable to get accurate location?",
				"Location settings is not enabled. Do you want to enable location?"), prompts);
		assertFalse(gps.getBoolean("IsGPSEnabled", true));
	}
}
