/*
 * Covers the start and login screens: the version check, which leads either to login or to the
 * update dialog, the no-network message, and the login answers for empty fields, bad credentials
 * and an unregistered device. Each test drives the activities through the base class and uses
 * runUntil to wait for answers that arrive later.
 */
package com.braravel.qsonlinemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import backoffice.BackOffice;

import com.braravel.AppTestBase;
import com.braravel.taximeter.helpers.DatabaseHelper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StartAndLoginTest extends AppTestBase {

	/**
	 * Returns column 1 of the table's first row, or null when the table is empty.
	 */
	static String firstRow(String table) {
		Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT * FROM " + table, null);
		String row = c.moveToFirst() ? c.getString(1) : null;
		c.close();
		return row;
	}

	@Test
	public void startChecksVersionAndOpensLogin() throws Exception {
		open(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// With the back office's default data the version check passes, so the start screen moves
		// on to login.
		assertTrue(runUntil(() -> host.screen instanceof LoginActivity));
	}

	@Test
	public void startWithAnOlderVersionAsksForTheUpdate() throws Exception {
		// The back office is restarted on a copy of its default data with DriverAppVersion raised
		// from 1 to 2. backoffice.url is then set again, because the new instance has its own base
		// URL.
		backOffice.stop();
		Path data = Files.createTempFile("backoffice", ".txt");
		Files.writeString(data, Files.readString(Path.of(BackOffice.DEFAULT_DATA))
				.replace("DriverAppVersion=1", "DriverAppVersion=2"));
		backOffice = BackOffice.start(0, 0, data.toString());
		System.setProperty("backoffice.url", backOffice.getBaseUrl());
		MainActivity main = open(MainActivity.class, new Intent());
		assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please Update latest Version from Play Store !", shadowOf(update).getMessage().toString());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idle lets pending main-thread work run before the started intent and the finishing state
		// are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.braravel.qsonlinemeter",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		assertTrue(main.isFinishing());
	}

	@Test
	public void startWithoutNetworkShowsTheMessage() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// Left within the two seconds, the start screen checks nothing and shows nothing.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		host.run(2500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// This second start screen stays up past the two seconds, so this time the message
		// appears.
		open(MainActivity.class, new Intent());
		host.run(2500);
		assertEquals("No Internet Connection !",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void loginOpensHomeAndQueuesTheLoginMessage() throws Exception {
		// A successful login sets isLoggedIn, queues login row 01 with the imei as its first
		// field, and starts DataSendService through the launcher.
		HomeActivity home = login();
		assertTrue(home != null);
		assertTrue(home.getSharedPreferences("LoginPref", 0).getBoolean("isLoggedIn", false));
		assertTrue(firstRow("VehicleStatus").startsWith("##01,000000000000000,"));
		assertTrue(host.services.stream().anyMatch(s -> s instanceof DataSendService));
	}

	@Test
	public void loginAnswersAndEmptyFields() throws Exception {
		LoginActivity login = open(LoginActivity.class, new Intent());
		EditText user = login.findViewById(R.id.etusername), password = login.findViewById(R.id.etpassword);
		// One click with both fields empty sets both errors, so neither check stops the other.
		login.findViewById(R.id.signbtn).performClick();
		assertEquals("Username required!", user.getError().toString());
		assertEquals("Password required!", password.getError().toString());

		user.setText("ravi");
		password.setText("wrong");
		login.findViewById(R.id.signbtn).performClick();
		// A known user with a wrong password and an unknown user get different toasts. runUntil
		// waits because the answer arrives later.
		assertTrue(runUntil(() -> "Credentials Invalid !".equals(ShadowToast.getTextOfLatestToast())));
		user.setText("nobody");
		login.findViewById(R.id.signbtn).performClick();
		assertTrue(runUntil(() -> "Invalid Username or Password!".equals(ShadowToast.getTextOfLatestToast())));

		// Login with the same credentials under a different device id is refused as an
		// unregistered device, so login depends on the device as well as on the password.
		shadowOf((TelephonyManager) login.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("111111111111111");
		LoginActivity otherPhone = open(LoginActivity.class, new Intent());
		((EditText) otherPhone.findViewById(R.id.etusername)).setText("ravi");
		((EditText) otherPhone.findViewById(R.id.etpassword)).setText("ravi123");
		otherPhone.findViewById(R.id.signbtn).performClick();
		assertTrue(runUntil(() -> "Your Device is not Registered with Us.Please Contact Admin!"
				.equals(ShadowToast.getTextOfLatestToast())));
	}
}
