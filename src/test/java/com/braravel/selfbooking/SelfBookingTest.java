/*
 * Drives the self-booking screen from the home screen up to the back office's answer. Helpers play
 * the device (providers on, an older network fix, then a newer GPS fix), open the booking screen,
 * and fill the drop-address and date-time dialogs by reaching into their fragments. One test books
 * against the started back office and reads the booking back over HTTP. The other walks the form
 * checks in order, then points backoffice.url at a local HttpServer to capture the raw SelfBooking
 * path and see how address characters are swapped.
 */
package com.braravel.selfbooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.braravel.AppTestBase;
import com.braravel.qsonlinemeter.HomeActivity;
import com.braravel.qsonlinemeter.R;
import com.braravel.taximeter.helpers.TimeUtil;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

public class SelfBookingTest extends AppTestBase {
	static final String PICKUP = "Central Railway Station, Park Town, Chennai, India";

	static ShadowLocationManager locations() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	/** Plays the device: location on, with an older network fix elsewhere; then logs in. */
	HomeActivity loginWithLocation() throws Exception {
		// The network fix has time 1000 and different coordinates from the GPS fix at time 2000,
		// so a pickup at the GPS coordinates shows that the newer GPS fix was used.
		locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locations().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 13.0418, 80.2341, 1000));
		return login();
	}

	SelfBooking openBooking(HomeActivity home) throws Exception {
		home.findViewById(R.id.ib_book).performClick();
		assertTrue(runUntil(() -> host.screen instanceof SelfBooking));
		return (SelfBooking) host.screen;
	}

	/** Plays the GPS: a newer fix, once the app's GPS watch has found GPS on and listens. */
	void gpsFix() throws Exception {
		assertTrue(runUntil(() -> RuntimeEnvironment.getApplication().getSharedPreferences("GPSPref", 0)
				.getBoolean("IsGPSEnabled", false)));
		locations().simulateLocation(fix(LocationManager.GPS_PROVIDER, 13.0827, 80.2751, 2000));
	}

	static String text(SelfBooking screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void set(SelfBooking screen, int id, String value) {
		((TextView) screen.findViewById(id)).setText(value);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The drop address as the geocode page hands it to its JavaScript interface (no JavaScript runs here). */
	static void chooseDrop(SelfBooking booking, String address) {
		booking.findViewById(R.id.et_drop_loc).performClick();
		// The first idle lets the dialog fragment commit so that it can be found by its tag. The
		// second lets any main-thread update posted by setAddress land before the caller reads the
		// drop field.
		idle();
		WebView page = ((AddressDialog) booking.getSupportFragmentManager().findFragmentByTag("Address")).getDialog()
				.findViewById(R.id.webview);
		((GeoJsInterface) shadowOf(page).getJavascriptInterface("Android")).setAddress(address);
		idle();
	}

	/** Picks the day and time in the booking's date-time dialog and submits it. */
	static void chooseWhen(SelfBooking booking, LocalDate day, int hour, int minute) {
		booking.findViewById(R.id.tv_datetime).performClick();
		idle();
		// DatePicker months count from 0, so getMonthValue() - 1 turns month 3 into 2.
		Dialog when = ((DateTimeDialog) booking.getSupportFragmentManager().findFragmentByTag("TripHistoryDate")).getDialog();
		((DatePicker) when.findViewById(R.id.datePick)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		((TimePicker) when.findViewById(R.id.timePick)).setCurrentHour(hour);
		((TimePicker) when.findViewById(R.id.timePick)).setCurrentMinute(minute);
		when.findViewById(R.id.tv_btn_submit).performClick();
	}

	boolean answered(String message) throws InterruptedException {
		// Waits up to 15 s for the newest alert dialog to show exactly this message.
		return runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}

	@Test
	public void bookingWithGpsPickupReachesTheBackOffice() throws Exception {
		HomeActivity home = loginWithLocation();
		gpsFix();
		// Opening the booking only after GPSLat is saved makes the pickup lookup use the GPS fix
		// and not the network one.
		assertTrue(runUntil(() -> home.getSharedPreferences("GPSPref", 0).getLong("GPSLat", 0) != 0));
		SelfBooking booking = openBooking(home);
		assertTrue(runUntil(() -> text(booking, R.id.tv_pickup_loc).equals(PICKUP)));

		chooseDrop(booking, "Marina Beach, Triplicane");
		assertEquals("Marina Beach, Triplicane", text(booking, R.id.et_drop_loc));
		LocalDate day = LocalDate.now().plusDays(1);
		chooseWhen(booking, day, 10, 30);
		// Day and month have no leading zeros, and two spaces separate the date from the 12-hour
		// time.
		assertEquals(day.getDayOfMonth() + "-" + day.getMonthValue() + "-" + day.getYear() + "  10:30 AM",
				text(booking, R.id.tv_datetime));

		((RadioButton) booking.findViewById(R.id.rad_package)).setChecked(true);
		Spinner packages = booking.findViewById(R.id.package_spinner);
		// The package list fills asynchronously. Index 2 is the package whose amount, hours and
		// kilometres are checked further down.
		assertTrue(runUntil(() -> packages.getCount() == 4));
		packages.setSelection(2);
		booking.findViewById(R.id.car2).performClick();
		((CheckBox) booking.findViewById(R.id.check_box_coupon)).setChecked(true);
		set(booking, R.id.et_couponcode, "FIRST50");
		set(booking, R.id.et_username, "Anita");
		set(booking, R.id.et_mobile, "9840099999");
		booking.findViewById(R.id.tv_callbooking).performClick();
		assertTrue(answered("Booked Successfully ! "));

		// The booking is read back through the BookingList URL for driver 101, user 201 and its
		// token. Backslashes are stripped so that the escaped JSON can be matched as plain text.
		String open = new String(new URL(backOffice.getBaseUrl() + "BookingList/101/201/T0K3N201").openStream()
				.readAllBytes()).replace("\\", "");
		assertTrue(open.contains("{\"BookingID\":\"5005\",\"CustomerName\":\"Anita\",\"CustomerNo\":\"9840099999\",\"FromPlace\":\""
				+ PICKUP + "\",\"ToPlace\":\"Marina Beach, Triplicane\""));
		// CarType 2 matches the car2 button, and the customer coordinates are those of the GPS
		// fix.
		assertTrue(open.contains("\"CustomerLat\":\"13.0827\",\"CustomerLong\":\"80.2751\",\"CarType\":\"2\",\"TariffType\":\"2\""));
		assertTrue(open.contains("\"Amount\":\"1500\",\"Hours\":\"8\",\"KMs\":\"80\",\"CouponCode\":\"50\""));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(runUntil(() -> host.screen instanceof HomeActivity));
	}

	/**
	 * A past pickup day refused, the checks in their order (package, coupon, pickup, name, mobile), the back office's bad-coupon
	 * and failed answers, and the characters swapped out of the addresses before they go into the URL.
	 */
	@Test
	public void bookingChecksAnswersAndAddressSwaps() throws Exception {
		SelfBooking booking = openBooking(loginWithLocation());
		// The shown date-time is kept so the test can confirm that the refused past day leaves it
		// unchanged. The refusal toast uses a custom view, read through its tv_enable_gps text.
		String opened = text(booking, R.id.tv_datetime);
		chooseWhen(booking, LocalDate.now().minusDays(1), 10, 30);
		assertEquals("Past date not allowed", ((TextView) ShadowToast.getLatestToast().getView()
				.findViewById(R.id.tv_enable_gps)).getText().toString());
		assertEquals(opened, text(booking, R.id.tv_datetime));

		EditText coupon = booking.findViewById(R.id.et_couponcode);
		// Package is checked before the coupon: with no package chosen, the package toast appears
		// and the coupon field gets no error.
		ShadowToast.reset();
		((RadioButton) booking.findViewById(R.id.rad_package)).setChecked(true);
		((CheckBox) booking.findViewById(R.id.check_box_coupon)).setChecked(true);
		booking.findViewById(R.id.tv_callbooking).performClick();
		assertEquals("Choose your Journey Package!", ShadowToast.getTextOfLatestToast());
		assertEquals(null, coupon.getError());

		((RadioButton) booking.findViewById(R.id.rad_local)).setChecked(true);
		ShadowToast.reset();
		booking.findViewById(R.id.tv_callbooking).performClick();
		// With a journey type other than package, the next check is the coupon, which reports
		// through a field error and not a toast. The pickup still shows the searching text because
		// no GPS fix has arrived yet.
		assertEquals("Coupon required!", coupon.getError().toString());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertEquals("Searching for GPS", text(booking, R.id.tv_pickup_loc));
		set(booking, R.id.et_couponcode, "BAD1");
		booking.findViewById(R.id.tv_callbooking).performClick();
		// Once a coupon is given, the empty pickup is the next failure.
		assertEquals("Pick-Up locations are required!", ShadowToast.getTextOfLatestToast());

		// a back office that geocodes to an address with URL characters, records the booking
		// request and answers that it failed
		String pickup = "12/4 Mount Road: Anna Salai & Co?";
		AtomicReference<String> request = new AtomicReference<>();
		// Port 0 lets the system pick a free port. The raw path is recorded so the
		// percent-encoding the app sent stays visible.
		HttpServer office = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		office.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getRawPath();
			boolean geocode = path.startsWith("/Geocode/");
			if (path.startsWith("/SelfBooking/")) request.set(path);
			// Every path other than Geocode, including the SelfBooking call, gets a result of 0,
			// which the app reports as a failed booking.
			byte[] body = (geocode ? "{\"results\":[{\"formatted_address\":\"" + pickup + "\"}]}"
					: "{\"SelfDriverBookingResult\":\"0\"}").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		office.start();
		// Today is taken from the app's own clock, so the date segment checked later matches what
		// the app sent.
		LocalDate today = new java.sql.Date(TimeUtil.getCurrentDate().getTime()).toLocalDate();
		try {
			// DirectionsUrlBuilder reads backoffice.url on every call, so from here on all lookups
			// and the booking go to this server.
			System.setProperty("backoffice.url", "http://127.0.0.1:" + office.getAddress().getPort() + "/");
			gpsFix();
			// the pickup is looked up again on the 90 s refresh, after the app has saved the fix
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
			assertTrue(runUntil(() -> text(booking, R.id.tv_pickup_loc).equals(pickup)));
			// Each row holds name, mobile and the expected toast. An empty name, then an empty
			// mobile, then a nine-digit mobile are refused in that order.
			String[][] checks = { { "", "", "Enter Name !" }, { "Anita", "", "Enter MobileNumber !" },
					{ "Anita", "984009999", "Invalid MobileNumber !" } };
			for (String[] check : checks) {
				set(booking, R.id.et_username, check[0]);
				set(booking, R.id.et_mobile, check[1]);
				booking.findViewById(R.id.tv_callbooking).performClick();
				assertEquals(check[2], ShadowToast.getTextOfLatestToast());
			}
			set(booking, R.id.et_mobile, "9840099999");
			chooseDrop(booking, "Gate 1/2: Marina & Beach?");
			// the app's today at a time later than now
			chooseWhen(booking, today, 23, 59);
			booking.findViewById(R.id.tv_callbooking).performClick();
			assertTrue(answered("Booking failed!"));
		} finally {
			office.stop(0);
		}
		// Splitting the raw path on / leaves an empty segment 0 and SelfBooking at 1, so the
		// values follow buildBookingUrl's order from 2: pickup location at 8, pickup date-time at
		// 11 and drop location at 15.
		String[] segments = request.get().split("/");
		// The swaps seen here: / becomes ~, : becomes $$, & becomes $, and ? becomes a space,
		// which is then sent as %20.
		assertEquals("12~4%20Mount%20Road$$%20Anna%20Salai%20$%20Co%20", segments[8]);
		assertEquals("Gate%201~2$$%20Marina%20$%20Beach%20", segments[15]);
		// The date-time goes out as year-month-day without padding, with its space sent as %20.
		// Its colons become a single $, unlike the $$ used in addresses.
		assertEquals(today.getYear() + "-" + today.getMonthValue() + "-" + today.getDayOfMonth() + "%2023$59$00", segments[11]);

		System.setProperty("backoffice.url", backOffice.getBaseUrl());
		// Back on the started back office, the same form now gets the wrong-coupon answer for
		// BAD1.
		booking.findViewById(R.id.tv_callbooking).performClick();
		assertTrue(answered("Coupon Code is Wrong or InValid!"));
	}
}
