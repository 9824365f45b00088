/*
 * Implements the driver's home screen. It shows the last network location on a Google map,
 * switches duty status, opens history, balance and booking screens, and sends panic and logout
 * messages. onCreate reads the session values that LoginActivity stored in "LoginPref" and
 * "GPSPref", resets several flags, and draws the first position and booking list. It then
 * schedules HomeUpdateTask on handler, and stops the three distance-calculation services. onResume
 * reposts that task 5000 ms ahead, and onPause, onStop and onBackPressed remove it. The duty
 * buttons toggle each other and the "IsShowList" flag that loadListIfShown reads.
 */
package com.braravel.qsonlinemeter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.braravel.selfbooking.SelfBooking;
import com.braravel.taximeter.dialog.BalanceHistoryActivity;
import com.braravel.taximeter.dialog.TripHistoryActivity;
import com.braravel.taximeter.helpers.TripAlertSender;
import com.braravel.taximeter.meter.MeterDistanceCalcService;
import com.braravel.taximeter.network.BookingListTask;
import com.braravel.taximeter.osupdown.OSDistanceCalcService;
import com.braravel.taximeter.packages.PackageDistanceCalcService;
import com.braravel.taximeter.util.DateTimeUtil;
import com.braravel.taximeter.util.DirectionsUrlBuilder;

public class HomeActivity extends FragmentActivity implements OnClickListener,
		OnLongClickListener {
	private ImageButton breakButton, continueButton, exitButton,
			leftMenuButton, historyButton, rightMenuButton, bookButton,
			panicButton;
	private ImageButton balanceButton;
	private ListView customerList;
	Intent trackingIntent, dataSendIntent;
	private Intent meterServiceIntent,packageServiceIntent,osServiceIntent;
	private SharedPreferences gpsPrefs, loginPrefs;
	private SharedPreferences gpsAlertPrefs;
	private Editor alertEditor;
	private String imei, driverOid, companyId, userOid, tokenId,
			organizationId;
	private String dateText, timeText;
	private GoogleMap map;
	private MarkerOptions markerOptions;
	private int batteryStatus = 0;
	private CameraPosition cameraPosition;// Helps in positioning map camera
	private Marker marker;
	private LatLng latLng;
	/**
	 * netLat and netLng stay null until refreshLocation first runs; availableEmptyKm comes from
	 * the launching intent and is forwarded by openUserLocation.
	 */
	private Double netLat, netLng, availableEmptyKm = 0.0;
	private Editor gpsEditor, loginEditor;
	private TripAlertSender dataSender;
	private ScrollView leftMenu, rightMenu;
	private boolean showList;
	int pollCount = 0;
	/**
	 * Toggles between 0 and 1 so that refreshLocation sends the location on alternate calls that
	 * have a fix.
	 */
	private int pollTicks = 0;

	/**
	 * Coordinates are stored as raw double bits in longs. A missing key defaults to 0L, which
	 * decodes to 0.0 and takes the "Searching" branch.
	 */
	final void refreshLocation() {
		netLat = Double.longBitsToDouble(gpsPrefs.getLong("NetLat", 0));
		netLng = Double.longBitsToDouble(gpsPrefs.getLong("NetLng", 0));

		// Only latitude is tested, so a latitude of exactly 0.0 is also treated as no location.
		if (netLat != 0.0) {
			latLng = new LatLng(netLat, netLng);
			markerOptions.position(latLng);// Places the marker at the current location
			markerOptions.title("My Location");
			// The marker is added once; later calls move and restyle that same marker.
			if (marker == null) {
				marker = map.addMarker(markerOptions);
			}
			marker.setPosition(latLng);// Changes the marker location dynamically as we move accords to our current location
			marker.setIcon(markerOptions.getIcon());// Shows the icon of the duty status chosen since the marker was added
			// The camera snaps to zoom 16 on every refresh, overriding any zoom the driver made
			// since the last one.
			cameraPosition = new CameraPosition.Builder().target(latLng).zoom(16).build();// Positioning the camera according to our current location
			map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			map.getUiSettings().setZoomControlsEnabled(true);
			marker.showInfoWindow();
			batteryStatus = gpsPrefs.getInt("BatteryStatus", 0);
			// The location is sent on every second refresh
			if (pollTicks == 1) {
				dateText = DateTimeUtil.getDateString();// Actual Date used in Location sending
				timeText = DateTimeUtil.getTimeString();// Actual Time used in Location sending
				dataSender.sendLocation(getApplicationContext(), 0, imei, netLat, netLng, dateText, timeText, 0.0,0.0, batteryStatus, companyId);// Sends the current location
				pollTicks = 0;
			} else {
				// Trace: pollTicks 0 becomes 1 with no send, and the next call with a fix sends
				// and resets it to 0. Calls without a fix leave the counter alone.
				pollTicks++;
			}
		}
		else{
			Toast.makeText(getApplicationContext(), "Searching for Network Location", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Writes availableEmptyKm into the caller's bundle, so extras must not be null, and the caller
	 * sees the added key.
	 */
	public void openUserLocation(Bundle extras){
		Intent userLocation=new Intent(HomeActivity.this, UserLocationActivity.class);
		extras.putDouble("avilEmptyKm", availableEmptyKm);
		userLocation.putExtras(extras);
		startActivity(userLocation);
	}
	/**
	 * The URL is built from driverOid, userOid and tokenId, and BookingListTask runs it together
	 * with the ListView.
	 */
	public void loadCustomerList() {
		String url = DirectionsUrlBuilder.buildBookingListUrl(driverOid,
				userOid, tokenId);
		new BookingListTask(HomeActivity.this, customerList, userOid,
				tokenId).execute(new String[] { url });
	}

	/**
	 * Read fresh on each call with a default of false. onCreate and the on-duty button set it
	 * true, the break button sets it false, and the exit button clears it.
	 */
	public void loadListIfShown() {
		showList = loginPrefs.getBoolean("IsShowList",false);

		if (showList) {
			loadCustomerList();
		}
	}

	/**
	 * Both are created in onCreate, which the lifecycle runs before onResume, onPause, onStop and
	 * back presses use them.
	 */
	public Handler handler;
	public Runnable pollTask;

	@Override
	public void onBackPressed() {
		try {
			handler.removeCallbacks(pollTask);
			stopService(trackingIntent);
			// A long of 0 has the same bits as the double 0.0, so these coordinates decode as 0.0.
			gpsEditor.putLong("GPSLat", 0);
			gpsEditor.putLong("GPSLng", 0);
			gpsEditor.commit();
			dateText = DateTimeUtil.getDateString();// Current date
			timeText = DateTimeUtil.getTimeString();// Current time
			dataSender.sendLogout(getApplicationContext(), imei, dateText, timeText, companyId,userOid, tokenId,organizationId);
			alertEditor.putBoolean("LocDialogStatus",false);
			alertEditor.commit();
			loginEditor.putBoolean("isHome", false);
			loginEditor.commit();
			Intent setIntent = new Intent("android.intent.action.MAIN");
			setIntent.addCategory("android.intent.category.HOME");
			setIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(setIntent);
			this.finish();
		} catch (Exception e) {
			// dateText and timeText hold whatever was last set; this is the time of this press if
			// the failure came after they were read.
			dataSender.sendErrorLog(getApplicationContext(), imei, dateText,timeText, "Home Back Pressed", e.getMessage());
		}

	}

	@Override
	public void onClick(View v) {
		// Read once per click and shared by whichever status or logout message the branch sends.
		dateText = DateTimeUtil.getDateString();
		timeText = DateTimeUtil.getTimeString();
		switch (v.getId()) {
		// Going on break dims this button, arms Continue and detaches this listener, so a second
		// press does nothing until Continue is pressed. The new marker icon is applied on the next
		// refreshLocation.
		case R.id.ib_off_duty:
			breakButton.setBackgroundResource(R.drawable.break_dull);
			continueButton.setBackgroundResource(R.drawable.continue_normal);
			continueButton.setOnClickListener(this);
			breakButton.setOnClickListener(null);
			loginEditor.putBoolean("IsShowList", false);
			loginEditor.commit();
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_break));
			dataSender.sendBreakStatus(getApplicationContext(), imei, dateText, timeText, companyId,userOid, tokenId,organizationId);
			break;
		// Mirror of the break case: Break is re-armed, Continue is detached, and the booking list
		// is turned back on.
		case R.id.ib_on_duty:
			breakButton.setBackgroundResource(R.drawable.break_normal);
			continueButton.setBackgroundResource(R.drawable.continue_dull);
			breakButton.setOnClickListener(this);
			continueButton.setOnClickListener(null);
			loginEditor.putBoolean("IsShowList", true);
			loginEditor.commit();
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_normal));
			dataSender.sendContinueStatus(getApplicationContext(), imei, dateText, timeText, companyId,userOid, tokenId,organizationId);
			break;
		case R.id.ib_exit:
			dataSender.sendLogout(getApplicationContext(), imei, dateText, timeText, companyId,userOid, tokenId,organizationId);
			stopService(trackingIntent);
			// Sets RunningTripID to 1 here, while onCreate sets it to 0.
			gpsEditor.putLong("RunningTripID", 1);
			gpsEditor.commit();
			// Removes every key in "LoginPref", including the stored session values and
			// "IsShowList".
			loginEditor.clear();
			loginEditor.commit();
			gpsEditor.putLong("GPSLat", 0);
			gpsEditor.putLong("GPSLng", 0);
			gpsEditor.commit();
			startActivity(new Intent(getApplicationContext(),LoginActivity.class));
			HomeActivity.this.finish();
			break;
		case R.id.ib_book:
			startActivity(new Intent(getApplicationContext(),SelfBooking.class));
			// Finishing removes the poll through onPause and onStop.
			HomeActivity.this.finish();
			break;
		case R.id.ib_history:
			Intent currentTripsIntent = new Intent(getApplicationContext(),TripHistoryActivity.class);
			startActivity(currentTripsIntent);
			break;
		case R.id.ib_balance:
			Intent balanceSummaryIntent = new Intent(getApplicationContext(),BalanceHistoryActivity.class);
			startActivity(balanceSummaryIntent);
			break;
		case R.id.ib_menu_lft:
			// The button is re-anchored by editing its existing layout params, so the change
			// persists across toggles.
			RelativeLayout.LayoutParams leftMenuParams=(RelativeLayout.LayoutParams)leftMenuButton.getLayoutParams();
			if(leftMenu.getVisibility() == View.GONE){
				Animation moveScreen = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.left_right);
				leftMenuButton.startAnimation(moveScreen);
				leftMenu.startAnimation(moveScreen);
				// addRule with 0 clears ALIGN_PARENT_LEFT so that the RIGHT_OF rule places the
				// button beside the opened menu.
				leftMenuParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
				leftMenuParams.addRule(RelativeLayout.RIGHT_OF, R.id.sv_driver_status_menu);
				leftMenu.setVisibility(View.VISIBLE);
			}
			else{
				leftMenu.setVisibility(View.GONE);
				Animation moveScreen = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.left_right);
				leftMenu.startAnimation(moveScreen);
				leftMenuButton.startAnimation(moveScreen);
				// The same animation runs for both opening and closing.
				leftMenuParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			}
			break;
		case R.id.ib_menu_rght:
			RelativeLayout.LayoutParams rightMenuParams=(RelativeLayout.LayoutParams)rightMenuButton.getLayoutParams();
			if(rightMenu.getVisibility() == View.GONE){
				Animation moveScreen = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.right_left);
				rightMenuButton.startAnimation(moveScreen);
				rightMenu.startAnimation(moveScreen);
				// Mirror of the left menu: ALIGN_PARENT_RIGHT is cleared so that LEFT_OF places
				// the button beside the opened bookings menu.
				rightMenuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
				rightMenuParams.addRule(RelativeLayout.LEFT_OF, R.id.sv_driver_Bookings_menu);
				rightMenu.setVisibility(View.VISIBLE);


			}
			else{
				rightMenu.setVisibility(View.GONE);
				Animation moveScreen = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.right_left);
				rightMenu.startAnimation(moveScreen);
				rightMenuButton.startAnimation(moveScreen);
				rightMenuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			}

			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on while the home screen is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.home_screen);
		breakButton = (ImageButton) findViewById(R.id.ib_off_duty);
		continueButton = (ImageButton) findViewById(R.id.ib_on_duty);
		exitButton = (ImageButton) findViewById(R.id.ib_exit);
		leftMenuButton = (ImageButton) findViewById(R.id.ib_menu_lft);
		rightMenuButton = (ImageButton) findViewById(R.id.ib_menu_rght);
		bookButton = (ImageButton) findViewById(R.id.ib_book);
		historyButton = (ImageButton) findViewById(R.id.ib_history);
		panicButton = (ImageButton) findViewById(R.id.ib_panic);
		balanceButton = (ImageButton)findViewById(R.id.ib_balance);
		customerList = (ListView) findViewById(R.id.lv_customer_list);		
		leftMenu = (ScrollView) findViewById(R.id.sv_driver_status_menu);
		rightMenu = (ScrollView) findViewById(R.id.sv_driver_Bookings_menu);
		map = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.google_map)).getMap();// Initializing the Google map
		breakButton.setBackgroundResource(R.drawable.break_normal);
		continueButton.setBackgroundResource(R.drawable.continue_dull);
		dataSender = new TripAlertSender();
		// Runs ServiceStarterTask on its own thread rather than the UI thread.
		new Thread(new ServiceStarterTask(this)).start();
		gpsPrefs = getSharedPreferences("GPSPref",MODE_PRIVATE);
		gpsEditor = gpsPrefs.edit();
		loginPrefs = getSharedPreferences("LoginPref",MODE_PRIVATE);
		loginEditor = loginPrefs.edit();
		companyId = loginPrefs.getString("CompanyID", "");
		organizationId = loginPrefs.getString("OrganzId", "");
		imei = gpsPrefs.getString("DeviceImeiNo", "");
		driverOid = loginPrefs.getString("DriverOID", "");
		userOid = loginPrefs.getString("UserOID", "");
		tokenId = loginPrefs.getString("TokenID", "");
		gpsAlertPrefs = getSharedPreferences("GPSAlert",MODE_PRIVATE);
		alertEditor = gpsAlertPrefs.edit();
		// Resets flags for a fresh home session: LocDialogStatus false, IsShowList true (so
		// loadListIfShown below loads), and RunningTripID 0.
		alertEditor.putBoolean("LocDialogStatus", false);
		alertEditor.commit();
		loginEditor.putBoolean("IsShowList", true);
		loginEditor.commit();
		gpsEditor.putLong("RunningTripID", 0);
		gpsEditor.commit();
		markerOptions = new MarkerOptions();// Creating Marker and customizing its icon
		markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_normal));
		// The intent must carry extras, as LoginActivity's does; if the key alone is missing,
		// getDouble returns 0.0.
		availableEmptyKm = getIntent().getExtras().getDouble("avilEmptyKm");
		panicButton.setOnLongClickListener(this);		
		// Must follow the assignments of markerOptions, gpsPrefs, map and dataSender above,
		// because refreshLocation uses all of them.
		refreshLocation();
		loadListIfShown();
		handler = new Handler();
		pollTask = new HomeUpdateTask(this);
		// First poll after 5000 ms; onResume, which follows, replaces this post with its own, so
		// one poll chain runs.
		handler.postDelayed(pollTask, 5000);
		breakButton.setOnClickListener(this);
		continueButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
		leftMenuButton.setOnClickListener(this);
		rightMenuButton.setOnClickListener(this);
		historyButton.setOnClickListener(this);
		balanceButton.setOnClickListener(this);
		bookButton.setOnClickListener(this); 
		// stopService on a service that is not running has no effect, so these calls are made
		// unconditionally.
		meterServiceIntent = new Intent(getApplicationContext(),MeterDistanceCalcService.class);
		stopService(meterServiceIntent);
		packageServiceIntent = new Intent(getApplicationContext(),PackageDistanceCalcService.class);
		stopService(packageServiceIntent);
		osServiceIntent = new Intent(getApplicationContext(),OSDistanceCalcService.class);
		stopService(osServiceIntent);
	}

	@Override
	public boolean onLongClick(View v) {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 250 ms to confirm the press.
		vibrator.vibrate(250);
		// Sends the date and time of the press and the last network coordinates, which may be null
		// if no refresh has read them.
		dateText = DateTimeUtil.getDateString();
		timeText = DateTimeUtil.getTimeString();
		dataSender.sendPanicAlert(getApplicationContext(), 0, imei, dateText,
				timeText, netLat, netLng, companyId, userOid,
				tokenId, organizationId);
		Toast.makeText(getApplicationContext(), "Panic Alert Sent",
				Toast.LENGTH_LONG).show();
		// Returning true consumes the long press.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
     @Override
    protected void onPause() {
    	super.onPause();
    	handler.removeCallbacks(pollTask);
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	// Removing first keeps a still-pending post from running alongside the new one.
    	handler.removeCallbacks(pollTask);
    	handler.postDelayed(pollTask, 5000);
    }
    @Override
    protected void onStop() {
    	super.onStop();
    	// Also removes the task on onStop, so it is stopped whether or not onPause already ran.
    	handler.removeCallbacks(pollTask);
    }
}
