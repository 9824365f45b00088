/*
 * Drives the home screen's booking list under Robolectric: a test logs in through openList, which
 * waits for four rows, then clicks a row's accept or reject button and checks the dialogs, toasts,
 * stored preferences, the extras of the screen that opens and the request paths backOffice
 * recorded. openList sets home and list, which the other helpers read, so it must run first in
 * each test. click idles the main looper so the dialog a button opens is shown before its Yes
 * button is pressed, and accept and acceptAnswer both build on it. rejects trims the recorded
 * requests to the reject paths sent after a count taken before the action.
 */
package com.braravel.taximeter.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braravel.AppTestBase;
import com.braravel.qsonlinemeter.HomeActivity;
import com.braravel.qsonlinemeter.R;
import com.braravel.qsonlinemeter.UserLocationActivity;
import com.braravel.taximeter.helpers.HttpFetcher;
import com.braravel.taximeter.util.DirectionsUrlBuilder;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The booking requests on the home screen: the list, accepting and rejecting a booking. */
// A screen tall enough for all four bookings, two of them with a landmark line.
@Config(qualifiers = "h640dp")
public class BookingTest extends AppTestBase {
	/**
	 * Set by openList; null in a test that has not called it.
	 */
	private HomeActivity home;
	private ListView list;

	private void openList() throws InterruptedException {
		home = login();
		list = home.findViewById(R.id.lv_customer_list);
		// Rows arrive after login, so the test polls, and it fails when runUntil answers false
		// because four rows never showed.
		assertTrue(runUntil(() -> list.getChildCount() == 4));
	}

	private BookingCallback adapter() {
		// The cast exposes the adapter's ringtone and bookingIds fields, which the tests read and
		// change.
		return (BookingCallback) list.getAdapter();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Clicks a row's button; the dialog it opens is returned once shown. */
	private View click(int row, int button) {
		list.getChildAt(row).findViewById(button).performClick();
		// Running the looper's pending work lets the click's dialog be created and shown before it
		// is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// The decor view is returned so callers can find the dialog's buttons and fields by id.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Accepts a row and returns the extras of the customer-location screen it opens. */
	private Bundle accept(int row) throws InterruptedException {
		// The current screen is kept so the wait below ends on a change of screen, not while the
		// home screen still shows.
		Activity before = host.screen;
		click(row, R.id.ib_accept).findViewById(R.id.tv_yes).performClick();
		assertTrue(runUntil(() -> host.screen != before));
		assertTrue(host.screen instanceof UserLocationActivity);
		return host.screen.getIntent().getExtras();
	}

	private String acceptAnswer(int row) throws InterruptedException {
		// A ProgressDialog is itself an AlertDialog, so the wait skips the one shown while the
		// request runs and ends on the answer dialog that follows.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(row, R.id.ib_accept).findViewById(R.id.tv_yes).performClick();
		assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void listShowsTheBookingsAndRings() throws Exception {
		openList();
		// Row 0 carries a landmark and row 1 none, so both cases of the landmark line are checked
		// side by side.
		View first = list.getChildAt(0);
		assertEquals("Anand Raj  ,  ", text(first, R.id.tv_customer_name));
		assertEquals("9840012345", text(first, R.id.tv_mobile_no));
		assertEquals("Central Railway Station, Park Town, Chennai", text(first, R.id.tv_from_loc));
		assertEquals("LandMark: Gate 2", text(first, R.id.tv_landmark));
		assertEquals(View.VISIBLE, first.findViewById(R.id.tv_landmark).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.tv_landmark).getVisibility());
		// A row hidden for an empty landmark shows the landmark again when reused for one that has it.
		View reused = adapter().getView(0, adapter().getView(1, null, list), list);
		assertEquals(View.VISIBLE, reused.findViewById(R.id.tv_landmark).getVisibility());
		// The ringtone plays while bookings are listed; the reject test checks that it stops.
		assertTrue(adapter().ringtone.isPlaying());
	}

	/** A fetch that fails answers null, not the body an earlier fetch got. */
	@Test
	public void failedFetchAnswersNothing() {
		HttpFetcher fetcher = new HttpFetcher();
		// The first fetch gets a body naming booking 5001, so the fetcher has already held a body
		// when the failing call runs.
		assertTrue(fetcher.fetch(DirectionsUrlBuilder.buildBookingListUrl("101", "201", "T0K3N201")).contains("5001"));
		// Nothing is expected to answer on port 1 of the loopback address, so this fetch fails and
		// must give null.
		assertNull(fetcher.fetch("http://127.0.0.1:1/BookingList"));
	}

	@Test
	public void acceptOpensTheCustomerLocationWithTheMeterTariff() throws Exception {
		openList();
		Bundle extras = accept(0);
		assertTrue(ShadowToast.showedToast("Accepted successfully"));
		assertEquals(1, extras.getInt("tariffId"));
		assertEquals("5001", extras.getString("BookingOID"));
		assertEquals("Anand Raj", extras.getString("Username"));
		assertEquals(13.0827, extras.getDouble("FromLat"), 0);
		// fares[i] is the value expected for keys[i]; the key is the assertion's message, so a
		// failure names it, and delta 0 demands an exact match.
		double[] fares = { 4, 50, 12, 18, 1, 1, 0 };
		String[] keys = { "MinKm", "StartFare", "DayAddtFare", "NightAddtFare", "WaitFare", "RideFare", "CouponFare" };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], fares[i], extras.getDouble(keys[i]), 0);
		}
		assertEquals("9840012345", home.getSharedPreferences("CustomerDetailsPref", 0).getString("CustomerNo", null));
	}

	@Test
	public void acceptAnswersAndTheOtherTariffs() throws Exception {
		openList();
		// A package booking is answered with the package table, which replaces the stored tiers.
		Bundle pack = accept(1);
		// The tiers are stored as PackHour, PackKm and PackAmount keys with indexes 0 to PackSize
		// - 1, here 0 to 2.
		SharedPreferences info = home.getSharedPreferences("PackageInfo", 0);
		assertEquals("1", info.getString("PackStatus", null));
		assertEquals(3, info.getInt("PackSize", 0));
		assertEquals("4", info.getString("PackHour0", null));
		assertEquals("80", info.getString("PackKm1", null));
		assertEquals("2200", info.getString("PackAmount2", null));
		// The extras carry the first tier: Rs 800 for 40 km and 4 hours, then Rs 10 per extra km
		// and Rs 100 per extra hour.
		assertEquals(2, pack.getInt("tariffId"));
		assertEquals(800, pack.getDouble("packageFares"), 0);
		assertEquals(40, pack.getDouble("packageKm"), 0);
		assertEquals(4, pack.getInt("packageHrs"));
		assertEquals(10, pack.getDouble("addtFare"), 0);
		assertEquals(100, pack.getDouble("addtHour"), 0);
		assertEquals(50, pack.getDouble("CouponFare"), 0);
		// Outstation drop and up/down carry their fare, batta and type.
		for (int row = 2; row <= 3; row++) {
			// Rows 2 and 3 open with tariffs 3 and 4, the same number as OutStationType; row 2
			// charges Rs 9 per km with Rs 250 batta, row 3 Rs 8 with Rs 300.
			Bundle os = accept(row);
			assertEquals(row + 1, os.getInt("tariffId"));
			assertEquals(row + 1, os.getDouble("OutStationType"), 0);
			assertEquals(row == 2 ? 9 : 8, os.getDouble("OSUpDownFare"), 0);
			assertEquals(row == 2 ? 250 : 300, os.getDouble("DriverBatta"), 0);
		}
		// A booking already taken, then one the office no longer knows: the list is loaded again.
		assertEquals("Already Accepted!", acceptAnswer(1));
		// After that answer the list is loaded again and shows a single booking.
		assertTrue(runUntil(() -> list.getChildCount() == 1));
		// Giving the remaining row the id 5999 makes its accept answered with "Try Again!".
		adapter().bookingIds.set(0, "5999");
		assertEquals("Try Again!", acceptAnswer(0));
	}

	@Test
	public void rejectWithATypedReasonHidesTheList() throws Exception {
		openList();
		// Requests made so far are skipped, so rejects sees only what this test sends.
		int skip = backOffice.getRequests().size();
		View dialog = click(0, R.id.ib_reject);
		// Yes with no option chosen is refused with a toast.
		dialog.findViewById(R.id.tv_yes).performClick();
		assertEquals("Choose any one option", ShadowToast.getTextOfLatestToast());
		dialog.findViewById(R.id.rad_2).performClick();
		// With rad_5 the last option clicked, Yes with an empty reason field is refused.
		dialog.findViewById(R.id.rad_5).performClick();
		dialog.findViewById(R.id.tv_yes).performClick();
		assertEquals("Enter the reason", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.otherEdit)).setText(" Car is full ");
		// The spaces around the typed reason are dropped and the inner ones sent as %20, as the
		// path check below shows.
		dialog.findViewById(R.id.tv_yes).performClick();
		assertTrue(runUntil(() -> list.getVisibility() == View.INVISIBLE));
		assertTrue(ShadowToast.showedToast("Rejected successfully"));
		assertFalse(adapter().ringtone.isPlaying());
		assertTrue(home.getSharedPreferences("LoginPref", 0).getBoolean("IsShowList", false));
		// The message lists every reject path, so a failure shows what was sent; the path must
		// hold booking 5001 and the trimmed reason.
		assertTrue(rejects(skip).toString(), rejects(skip).get(0).matches(".*/RejectBooking/5001/[^/]*/Car%20is%20full/.*"));
	}

	@Test
	public void rejectReasonsOfTheOptions() throws Exception {
		openList();
		int skip = backOffice.getRequests().size();
		String[] reasons = { "Mobile%20switch%20off%20or%20not%20reachable", "Location%20is%20far%20away",
				"Address%20not%20traceable", "Sudden%20breakdown" };
		int[] options = { R.id.rad_1, R.id.rad_2, R.id.rad_3, R.id.rad_4 };
		// Row i is rejected with option i + 1, so each of the four rows sends its own fixed
		// reason.
		for (int row = 0; row < 4; row++) {
			View dialog = click(row, R.id.ib_reject);
			dialog.findViewById(options[row]).performClick();
			dialog.findViewById(R.id.tv_yes).performClick();
			// sent is a fresh local on each pass so the lambda below can capture it; after row i
			// there must be i + 1 reject requests.
			int sent = row + 1;
			assertTrue(runUntil(() -> rejects(skip).size() == sent));
			// Rows 0 to 3 hold bookings 5001 to 5004, so the id is built as "500" plus sent, e.g.
			// row 2 gives 5003.
			assertTrue(rejects(skip).get(row), rejects(skip).get(row).matches(".*/RejectBooking/500" + sent + "/[^/]*/" + reasons[row] + "/.*"));
		}
	}

	/** The reject requests the stand-in received after the first "skip" requests. */
	private List<String> rejects(int skip) {
		List<String> requests = backOffice.getRequests();
		// Clearing a subList removes those first skip entries from requests itself.
		requests.subList(0, skip).clear();
		// Only paths starting with /RejectBooking are kept, in the order received.
		requests.removeIf(path -> !path.startsWith("/RejectBooking"));
		return requests;
	}
}
