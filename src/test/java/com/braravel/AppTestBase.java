package com.braravel;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.widget.TextView;

import backoffice.BackOffice;

import com.braravel.qsonlinemeter.HomeActivity;
import com.braravel.qsonlinemeter.LoginActivity;
import com.braravel.qsonlinemeter.R;

import launcher.AppLauncher;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app against the back-office stand-in started in-process on free ports, with the
 * launcher playing the platform (opening started activities, creating started services).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected BackOffice backOffice;
	protected final AppLauncher host = new AppLauncher();

	@Before
	public void startBackOffice() throws Exception {
		// Port 0 lets the system choose free ports, so each test gets its own server.
		backOffice = BackOffice.start(0, 0, null);
		// Set before any screen opens, because every back-office URL reads this property when it
		// is built.
		System.setProperty("backoffice.url", backOffice.getBaseUrl());
		AppLauncher.prepareDevice();
	}

	@After
	public void stopBackOffice() {
		backOffice.stop();
	}

	/** Opens an activity as the platform does for the intent, and makes it the screen on top. */
	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		// Waits throughout the tests compare host.screen, so it must be set even for activities
		// built directly.
		host.screen = activity;
		return activity;
	}

	/** A location fix as a provider of the device reports it. */
	protected static Location fix(String provider, double lat, double lng, long time) {
		Location fix = new Location(provider);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(time);
		return fix;
	}

	protected boolean runUntil(BooleanSupplier done) throws InterruptedException {
		// Returns false after 15 seconds instead of throwing; callers that depend on the result
		// assert it.
		return host.runUntil(done, 15000);
	}

	/** Logs the stand-in's driver in through the login screen and waits for the home screen. */
	protected HomeActivity login() throws InterruptedException {
		LoginActivity login = open(LoginActivity.class, new Intent());
		((TextView) login.findViewById(R.id.etusername)).setText("ravi");
		((TextView) login.findViewById(R.id.etpassword)).setText("ravi123");
		login.findViewById(R.id.signbtn).performClick();
		// If home never opens, the cast below fails rather than this wait.
		runUntil(() -> host.screen instanceof HomeActivity);
		return (HomeActivity) host.screen;
	}
}
