/*
 * Lets a driver view the balance and its history over a chosen day-month-year range while the
 * stored GPS position is reported in the background. onCreate reads identifiers from the LoginPref
 * and GPSPref preferences, fills both date fields with today's date and runs a first search.
 * searchHistory validates the range, builds the request URL and hands it to a BalanceHistoryTask
 * along with this activity. showHistory, showBalance and showNoRecord switch the screen between a
 * filled list, a balance with no rows, and no content. A self-reposting BalanceHistoryRefresher
 * drives sendLocation every five seconds while the activity is resumed.
 */
package com.braravel.taximeter.dialog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.braravel.qsonlinemeter.HomeActivity;
import com.braravel.qsonlinemeter.R;
import com.braravel.taximeter.adapter.BalanceHistoryAdapter;
import com.braravel.taximeter.helpers.TripAlertSender;
import com.braravel.taximeter.network.BalanceHistoryTask;
import com.braravel.taximeter.util.DateTimeUtil;
import com.braravel.taximeter.util.DirectionsUrlBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BalanceHistoryActivity extends android.support.v4.app.FragmentActivity
		implements
			View.OnClickListener {
	private ListView listView;
	private TextView fromDateView, toDateView, searchView, amountView,
			noRecordView;
	private LinearLayout fromDateLayout, toDateLayout, contentLayout;
	private TripAlertSender dataSender;
	private Double longitude, latitude;
	private String imeiNo, dateString, timeString, companyId, driverMobile;
	private SharedPreferences loginPrefs, gpsPrefs;
	private int batteryStatus;
	private Double distance = 0.0, duration = 0.0;
	Handler handler;
	private Runnable refreshRunnable;
	private int sendCounter = 0;
	List amounts, dates, types;
	String balance;
	private BalanceHistoryAdapter adapter;

	// Sends the position on every second call once a GPS fix is stored
	final void sendLocation() {
		// Coordinates are stored as raw double bits in a long, so they are decoded with
		// longBitsToDouble. The default 0L decodes to 0.0, which the check below treats as no fix
		// yet.
		latitude = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0L));
		longitude = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0L));
		dateString = DateTimeUtil.getDateString();
		timeString = DateTimeUtil.getTimeString();
		if (latitude != 0) {
			// Trace: with a fix, the first call moves sendCounter from 0 to 1, and the next call
			// sends and resets it. At the five-second refresh rate, a position therefore goes out
			// every ten seconds. distance and duration stay 0.0 in this class.
			if (sendCounter == 1) {
				batteryStatus = gpsPrefs.getInt("BatteryStatus", 0);
				dataSender.sendLocation(getApplicationContext(), 0L, imeiNo,
						latitude, longitude, dateString, timeString, distance,
						duration, batteryStatus, companyId);
				sendCounter = 0;

			} else {
				sendCounter = sendCounter + 1;
			}
		}
	}

	public void showHistory(List amounts, List dates, List types,
			String balance) {
		contentLayout.setVisibility(View.VISIBLE);
		this.amounts = amounts;
		this.dates = dates;
		this.types = types;
		this.balance = balance;
		amountView.setText(Html.fromHtml("Balance : <font color='#4643FB'>Rs."
				+ balance + "</font>"));
		// A new adapter is built for every result, replacing the one from the previous search.
		adapter = new BalanceHistoryAdapter(this, this.amounts,
				this.dates, types);
		listView.setAdapter(adapter);
	}

	public void showBalance(String balance) {
		contentLayout.setVisibility(View.VISIBLE);
		// Clearing the adapter removes rows left from an earlier search. The no-record text is
		// then shown beside the balance rather than instead of it.
		listView.setAdapter(null);
		amountView.setText(Html.fromHtml("Balance : <font color='#4643FB'>Rs."
				+ balance + "</font>"));
		noRecordView.setVisibility(View.VISIBLE);
	}

	public void showNoRecord() {
		contentLayout.setVisibility(View.GONE);
		noRecordView.setVisibility(View.VISIBLE);
	}

	public void searchHistory() {
		String fromDate = fromDateView.getText().toString().trim();
		String toDate = toDateView.getText().toString().trim();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy",
				Locale.ENGLISH);

		// Empty fields are checked first, and only when both hold text are they parsed.
		if (fromDate.equals("") && toDate.equals(""))
			Toast.makeText(getApplicationContext(), "select from and to date ",
					Toast.LENGTH_SHORT).show();
		else if (fromDate.equals(""))
			Toast.makeText(getApplicationContext(), "select from date ",
					Toast.LENGTH_SHORT).show();
		else if (toDate.equals(""))
			Toast.makeText(getApplicationContext(), "select to date ",
					Toast.LENGTH_SHORT).show();
		else {

			try {

				// The pattern parses leniently by default, so the unpadded day and month written
				// by onCreate and DateDialog are accepted. A parse failure lands in the catch and
				// leaves the screen unchanged.
				Date date1 = sdf.parse(fromDate);
				Date date2 = sdf.parse(toDate);
				// Equal dates pass, so a single-day range such as the one set in onCreate is
				// searched.
				if (date1.before(date2) || date2.equals(date1)) {

					String fdate = fromDate;
					String tdate = toDate;

					// Each date is reordered from day-month-year to year-month-day by splitting on
					// dashes, keeping its parts as typed: day 5, month 3 becomes year-3-5.
					String[] fdateArray = fdate.split("-");
					String[] tdateArray = tdate.split("-");
					fdate = fdateArray[2] + "-" + fdateArray[1] + "-"
							+ fdateArray[0];
					tdate = tdateArray[2] + "-" + tdateArray[1] + "-"
							+ tdateArray[0];

					String url = DirectionsUrlBuilder.balanceHistoryUrl(fdate,
							tdate, driverMobile, companyId);

					new BalanceHistoryTask(BalanceHistoryActivity.this)
							.execute(new String[]{url});
				} else {

					// A reversed range clears the content area before the warning toast appears.
					showNoRecord();
					Toast.makeText(getApplicationContext(),
							"To Date should be greater than From Date.",
							Toast.LENGTH_LONG).show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back opens HomeActivity with an avilEmptyKm extra of 0.0 and then finishes this screen,
		// rather than only finishing it.
		Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
		Bundle b = new Bundle();
		b.putDouble("avilEmptyKm", 0.0);
		intent.putExtras(b);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_history);
		listView = (ListView) findViewById(R.id.lv_balance_history);
		amountView = (TextView) findViewById(R.id.tv_amount_current);
		noRecordView = (TextView) findViewById(R.id.norecord_bal);
		fromDateView = (TextView) findViewById(R.id.tv_from_date_bal);
		toDateView = (TextView) findViewById(R.id.tv_to_date_bal);
		fromDateLayout = (LinearLayout) findViewById(R.id.ll_from_date_bal);
		toDateLayout = (LinearLayout) findViewById(R.id.ll_to_date_bal);
		contentLayout = (LinearLayout) findViewById(R.id.linear2_bal);
		searchView = (TextView) findViewById(R.id.tv_search_bal);
		dataSender = new TripAlertSender();
		loginPrefs = this.getSharedPreferences("LoginPref", MODE_PRIVATE);
		gpsPrefs = this.getSharedPreferences("GPSPref", MODE_PRIVATE);
		// Missing preference values default to empty strings, which are passed unchanged to the
		// URL builder and the location sender.
		companyId = loginPrefs.getString("CompanyID", "");
		driverMobile = loginPrefs.getString("DriverMobileNo", "");
		imeiNo = gpsPrefs.getString("DeviceImeiNo", "");
		noRecordView.setVisibility(View.GONE);
		// This call runs before the handler exists and primes sendCounter. With a fix it goes to
		// 1, so the first refresh five seconds later sends.
		sendLocation();
		handler = new Handler();
		refreshRunnable = new BalanceHistoryRefresher(this);
		// The first refresh is queued here; onResume, which follows, replaces it with its own, so
		// one refresh chain runs.
		handler.postDelayed(refreshRunnable, 5000);
		LayoutAnimationController controller = AnimationUtils
				.loadLayoutAnimation(BalanceHistoryActivity.this,
						R.anim.list_controller);
		listView.setLayoutAnimation(controller);
		// A DatePicker is created only to read the current date. getMonth is zero-based, hence the
		// +1, and the parts are left unpadded.
		DatePicker dp = new DatePicker(getApplicationContext());
		int year = dp.getYear();
		int month = dp.getMonth() + 1;
		int day = dp.getDayOfMonth();
		String dateStr = day + "-" + month + "-" + year;
		fromDateView.setText(dateStr);
		toDateView.setText(dateStr);
		// The initial search covers today alone, since both fields hold the same date.
		searchHistory();
		fromDateLayout.setOnClickListener(this);
		toDateLayout.setOnClickListener(this);
		searchView.setOnClickListener(new BalanceHistorySearchListener(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing the pending refresh stops the chain, because each run only re-posts itself.
		handler.removeCallbacks(refreshRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Any pending refresh is removed before posting, so at most one stays queued.
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, 5000);
	}

	@Override
	protected void onStop() {
		super.onStop();
		handler.removeCallbacks(refreshRunnable);
	}

	@Override
	public void onClick(View v) {
		// A new dialog is made per tap. The clicked layout decides which date field receives the
		// picked date; these two layouts are the only views registered with this listener.
		DateDialog dateDialog = new DateDialog();
		dateDialog.setCancelable(true);

		switch (v.getId()) {
			case R.id.ll_from_date_bal :
				dateDialog.setTarget(this, fromDateView);
				break;
			case R.id.ll_to_date_bal :
				dateDialog.setTarget(this, toDateView);
				break;
		}

		dateDialog.show(this.getSupportFragmentManager(), "TripHistoryDate");
	}
}
