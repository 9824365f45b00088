/*
 * Logs in, opens the trip history and balance history screens from the home screen's buttons, sets
 * the from and to dates through each screen's own date dialog, runs the search and reads the
 * totals and list rows. One test first submits a trip through TripAlertSender and waits for its
 * line to reach backOffice, so the trip search has a trip to find. pick idles the main looper
 * after each click, so the dialog exists before it is looked up and the chosen date is on screen
 * before a search. dotAnimations scans every live thread's stack, letting a test check that
 * progress dialogs leave no animation threads running.
 */
package com.braravel.taximeter.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.braravel.AppTestBase;
import com.braravel.qsonlinemeter.HomeActivity;
import com.braravel.qsonlinemeter.R;
import com.braravel.taximeter.helpers.TripAlertSender;
import com.braravel.taximeter.util.DateTimeUtil;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import launcher.AppLauncher;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HistoryTest extends AppTestBase {

	/** Chooses a date with the screen's own picker dialog, opened from the given date row. */
	void pick(FragmentActivity screen, int row, LocalDate day) {
		// The click opens the date dialog; idling then commits it so the tag lookup below finds
		// it.
		screen.findViewById(row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Both screens register their date dialog under the tag "TripHistoryDate", so pick serves
		// both.
		DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("TripHistoryDate");
		((DatePicker) dialog.getDialog().findViewById(R.id.dp_trip_date))
				.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		// DatePicker counts months from 0 and LocalDate from 1, hence the minus one above:
		// LocalDate month 1 is picker month 0.
		dialog.getDialog().findViewById(R.id.tv_ok).performClick();
		// Idling after OK lets the screen write the chosen date into its row before the caller
		// reads it or searches.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	<T extends FragmentActivity> T openFromHome(HomeActivity home, int button, Class<T> type) throws Exception {
		home.findViewById(button).performClick();
		// The button opens the screen asynchronously, so the test waits for host.screen to become
		// the requested type.
		assertTrue(runUntil(() -> type.isInstance(host.screen)));
		return type.cast(host.screen);
	}

	/** The threads animating the dots of a progress dialog. */
	static Set<Thread> dotAnimations() {
		Set<Thread> threads = new HashSet<>();
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			// A thread counts as a dot animation when any frame of its current stack belongs to
			// DotsAnimationRunnable.
			if (Arrays.stream(stack).anyMatch(f -> f.getClassName().equals(DotsAnimationRunnable.class.getName())))
				threads.add(thread);
		});
		return threads;
	}

	@Test
	public void tripHistoryShowsTheTripSentBetweenTheChosenDates() throws Exception {
		// Threads already animating are noted, so only ones started during this test must end.
		Set<Thread> earlier = dotAnimations();
		HomeActivity home = login();
		// The trip id 42, distance "8.5" and fare "150.5" passed here are what the history later
		// shows.
		new TripAlertSender().submitTrip(home, 42L, AppLauncher.DEVICE_ID, DateTimeUtil.getDateString(),
				DateTimeUtil.getTimeString(), 1, "00:25", "8.5", "150.5", 13.08, 80.27, "5001", "0", "0", 0.0,
				0.0, "11", "0", "201", "T0K3N201", "5", 0.0);
		// The search can find the trip only once the sender's line, carrying trip id 42 after its
		// prefix, has reached backOffice.
		assertTrue(runUntil(() -> backOffice.getReceivedLines().stream().anyMatch(l -> l.startsWith("##11,42,"))));

		TripHistoryActivity history = openFromHome(home, R.id.ib_history, TripHistoryActivity.class);
		// The range from three days ago to today holds the trip just sent with today's date.
		pick(history, R.id.ll_from_date, LocalDate.now().minusDays(3));
		pick(history, R.id.ll_to_date, LocalDate.now());
		history.findViewById(R.id.tv_search).performClick();
		assertTrue(runUntil(() -> text(history, R.id.tv_tripcount).equals("Trips : 1")));
		assertEquals("Amount : Rs.150.5", text(history, R.id.tv_amount));
		// Row 0 is built straight from the adapter, with no recycled view or parent.
		View row = ((ListView) history.findViewById(R.id.lv_trip_history)).getAdapter().getView(0, null, null);
		assertEquals("42", ((TextView) row.findViewById(R.id.text1)).getText().toString());
		assertEquals("8.5 Kms", ((TextView) row.findViewById(R.id.text4)).getText().toString());
		// The login's and the search's progress dialogs are gone, and so are their dot animations.
		assertTrue(runUntil(() -> earlier.containsAll(dotAnimations())));
	}

	@Test
	public void balanceHistoryShowsBalanceAndEntriesBetweenTheChosenDates() throws Exception {
		BalanceHistoryActivity balance = openFromHome(login(), R.id.ib_balance, BalanceHistoryActivity.class);
		pick(balance, R.id.ll_from_date_bal, LocalDate.of(2025, 1, 1));
		pick(balance, R.id.ll_to_date_bal, LocalDate.of(2025, 1, 31));
		// The chosen to date is shown day-month-year, without zero padding on the month.
		assertEquals("31-1-2025", text(balance, R.id.tv_to_date_bal));
		balance.findViewById(R.id.tv_search_bal).performClick();
		ListView list = balance.findViewById(R.id.lv_balance_history);
		// The adapter is null until the search answers, so it is checked before its count.
		assertTrue(runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		assertEquals("Balance : Rs.1300", text(balance, R.id.tv_amount_current));
		assertEquals("Recharged Amount : Rs. 1000", rowText(list, 0));
		assertEquals("Deducted Amount : Rs. 120", rowText(list, 1));
	}

	static String rowText(ListView list, int position) {
		// Builds a fresh row view for the position and reads its text1 field.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text1)).getText().toString();
	}

	/** Both screens accept equal dates (the ones they open with) and refuse a to date before the from date. */
	@Test
	public void historiesRefuseAToDateBeforeTheFromDate() throws Exception {
		HomeActivity home = login();
		TripHistoryActivity trips = openFromHome(home, R.id.ib_history, TripHistoryActivity.class);
		// The screen opens with equal dates and shows a count of 0 from them, so equal dates are
		// accepted.
		assertTrue(runUntil(() -> text(trips, R.id.tv_tripcount).equals("Trips : 0")));
		pick(trips, R.id.ll_from_date, LocalDate.of(2025, 2, 1));
		pick(trips, R.id.ll_to_date, LocalDate.of(2025, 1, 31));
		trips.findViewById(R.id.tv_search).performClick();
		assertEquals("To Date should be greater than From Date.", ShadowToast.getTextOfLatestToast());
		// A refused search hides the results block and shows the no-record view.
		assertEquals(View.GONE, trips.findViewById(R.id.linear2).getVisibility());
		assertEquals(View.VISIBLE, trips.findViewById(R.id.norecord).getVisibility());

		BalanceHistoryActivity balance = openFromHome(home, R.id.ib_balance, BalanceHistoryActivity.class);
		// The opening load must finish and show the balance before the dates are changed.
		assertTrue(runUntil(() -> text(balance, R.id.tv_amount_current).equals("Balance : Rs.1300")));
		// Clearing toasts makes the check below see only a toast from this screen's search, not
		// the trip screen's identical message.
		ShadowToast.reset();
		pick(balance, R.id.ll_from_date_bal, LocalDate.of(2025, 2, 1));
		pick(balance, R.id.ll_to_date_bal, LocalDate.of(2025, 1, 31));
		balance.findViewById(R.id.tv_search_bal).performClick();
		assertEquals("To Date should be greater than From Date.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, balance.findViewById(R.id.linear2_bal).getVisibility());
	}
}
