/*
 * Shows a running package trip: fare, package terms, distance, elapsed time and a map marker. It
 * also offers a slide-out menu for the map, the video and ending the trip, and a long press for a
 * panic alert. onCreate stores the package terms from the launching intent in shared preferences,
 * then starts PackageDistanceCalcService, which reads them back and writes the fare and distance
 * this screen shows. A Timer thread counts elapsed seconds through DurationTimerTask, and
 * TripRefreshTask reloads the stored results on the main handler every five seconds while the
 * screen is visible. Fields without private are shared with those helper classes in this package.
 */
package com.braravel.taximeter.packages;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.braravel.qsonlinemeter.R;
import com.braravel.taximeter.dialog.TripEndAlertDialog;
import com.braravel.taximeter.helpers.PolylineDecoder;
import com.braravel.taximeter.helpers.TripAlertSender;
import com.braravel.taximeter.helpers.VideoBackground;
import com.braravel.taximeter.network.PackageRouteTask;
import com.braravel.taximeter.util.DirectionsUrlBuilder;
import com.braravel.taximeter.util.ElapsedTimeFormatter;
import com.braravel.taximeter.util.ImageDecoder;

import java.util.List;
import java.util.Timer;

public class PackageTariffActivity extends FragmentActivity implements View.OnClickListener,
		View.OnLongClickListener
{
	/**
	 * Elapsed trip seconds, seeded from the intent and advanced once a second on the Timer thread
	 * by DurationTimerTask.
	 */
	long durationSec;
	/**
	 * Latest formatted duration, written on the Timer thread and read on the UI thread by
	 * DurationViewUpdate.
	 */
	String durationText;

	private TextView mapButton;
	private TextView videoButton;
	private TextView stopButton;
	private ImageButton menuButton;
	private ImageButton panicButton;

	private String markerTitle;
	private SharedPreferences gpsPrefs;
	private SharedPreferences tariffPrefs;
	private CameraPosition cameraPosition;
	private Double currentLat;
	private Double currentLng;
	private Double fallbackLat;
	private Double fallbackLng;
	private Double destLat;
	private Double destLng;
	private SharedPreferences loginPrefs;
	private String driverName;
	private String vehicleNo;
    private String bookingOid;
	private int tariffId;
	private long tripId;
	private String companyId;
	private String orgId;
	private String userOid;
	private String tokenId;

	TextView totalFareView;

	TextView distanceView;
	TextView durationView;
	TextView fareView;
	private VideoView adsVideo;
	private ImageView driverPhoto;
	TextView driverNameView;
	private ScrollView menuScroll;
	private SharedPreferences.Editor gpsEditor;
	/**
	 * Shared with DurationTimerTask, which commits the elapsed seconds through it every second.
	 */
	SharedPreferences.Editor tariffEditor;
	private LatLng currentLatLng;
	private LatLng fallbackLatLng;
	/**
	 * Set on each refresh and passed to the panic alert and the trip-end dialog; both stay null
	 * until the first refresh runs.
	 */
	String dateStamp;
	String timeStamp;
	private Double totalKm;
    private Double couponFare;
	private Double packageFare;
	private Double packageKm;
	private int packageHours;
	private Double addtHourRate;
	private Double addtKmRate;
	TextView durationTitleView;
	TextView fareTitleView;
	TextView vehicleNoView;
	private long hourLimitSec;
	String packageDisplay;
	private MarkerOptions markerOptions;
	private GoogleMap googleMap;
	private Marker tripMarker;
	private SupportMapFragment mapFragment;
	/**
	 * Ticks on its own thread and is cancelled in onDestroy.
	 */
	private Timer durationTimer;
	Handler handler;
	private Runnable refreshTask;
	/**
	 * Fare and distance text last read from preferences, shown by FareViewUpdate.
	 */
	String totalFareStr;
	String totalKmStr;
	String errorMessage;
	String className;
	String imeiNo;
	TripAlertSender panicSender;
	ElapsedTimeFormatter durationFormatter;

	/**
	 * Pulls the service's latest results and the current GPS position from preferences, then posts
	 * the text update to the UI thread and moves the marker. It is called once from onCreate and
	 * then on every refresh, so durationFormatter must exist before the first call. It also stores
	 * the elapsed time, formatted by formatHm, under Duration.
	 */
	final void loadTripState()
	{
		currentLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0L));
		currentLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0L));
		currentLatLng = new LatLng(currentLat, currentLng);

		totalFareStr = tariffPrefs.getString("TotalFareStr", "");
		totalKmStr = tariffPrefs.getString("TotalKmStr", "");
		packageDisplay = tariffPrefs.getString("PackageDisplay", "");

		fareView.post(new FareViewUpdate(this));
		showTripMarker();
		tariffEditor.putString("Duration", durationFormatter.formatHm(durationSec));
		tariffEditor.commit();
	}

	/**
	 * Decodes the photo string kept at login; if decoding throws, the bundled driver image is
	 * shown instead.
	 */
	private void loadDriverPhoto()
	{
		String photoStr = loginPrefs.getString("DriverPhoto", "");
		try
		{
			Bitmap bitmap = ImageDecoder.decodeBitmap(photoStr);
			driverPhoto.setImageBitmap(bitmap);
		} catch (Exception e)
		{
			driverPhoto.setImageResource(R.drawable.driver);
			e.printStackTrace();
		}
	}

	/**
	 * Slides the menu out and docks the menu button back at the right edge. The button's layout
	 * params are changed in place and then reapplied so the layout picks up the new rule.
	 */
	private void hideMenu()
	{
		Animation animation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.right_left);
		menuButton.startAnimation(animation);
		menuScroll.startAnimation(animation);

		RelativeLayout.LayoutParams menuLayout = (RelativeLayout.LayoutParams)menuButton.getLayoutParams();
		menuLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		menuScroll.setVisibility(View.GONE);
		menuButton.setLayoutParams(menuLayout);
	}


	/**
	 * Places a single marker at the current position and centres the camera there at zoom 16. A
	 * latitude of exactly 0.0 stands for no GPS position. Any exception is printed and the screen
	 * carries on.
	 */
	private void showTripMarker()
	{
		try
		{
			if (currentLatLng.latitude != 0.0)
			{
				// The same MarkerOptions object is reused, with its icon, position and title reset
				// on each call.
				markerOptions
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_trip_start)).position(currentLatLng)
						.title(markerTitle);

				// The marker is added once and then moved, so the drawn route stays on the map.
				if (tripMarker == null)
					tripMarker = googleMap.addMarker(markerOptions);
				else
					tripMarker.setPosition(currentLatLng);

				cameraPosition = new CameraPosition.Builder().target(currentLatLng)
						.zoom(16.0F).build();
				googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

				googleMap.getUiSettings().setZoomControlsEnabled(true);
				// Reopens the title bubble after each move.
				tripMarker.showInfoWindow();
			} else
			{
				// Without a GPS fix the marker and camera go to the network fix.
				fallbackLat = Double
						.longBitsToDouble(gpsPrefs.getLong("NetLat", 0L));
				fallbackLng = Double
						.longBitsToDouble(gpsPrefs.getLong("NetLng", 0L));
				fallbackLatLng = new LatLng(fallbackLat, fallbackLng);

				if (fallbackLatLng != null)
				{
					markerOptions
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_trip_start))
							.position(fallbackLatLng).title(markerTitle);

					if (tripMarker == null)
						tripMarker = googleMap.addMarker(markerOptions);
					else
						tripMarker.setPosition(fallbackLatLng);

					cameraPosition = new CameraPosition.Builder()
							.target(fallbackLatLng).zoom(16.0F).build();
					googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

					googleMap.getUiSettings().setZoomControlsEnabled(true);
					tripMarker.showInfoWindow();
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Requests a route from the current position to the destination only when both latitudes are
	 * non-zero, since 0.0 marks a missing value.
	 */
	private void requestRoute()
	{
		String urlString = null;
		if(this.destLat != 0.0)
		{
			if(currentLat != 0.00)
			{
				DirectionsUrlBuilder uriBuilder = new DirectionsUrlBuilder();
				urlString = uriBuilder.buildDirectionsUrl(currentLat, currentLng, destLat, destLng);
				PackageRouteTask travelPath = new PackageRouteTask(this);
				travelPath.execute(new String[] { urlString });
			}
		}

	}

	/**
	 * Swaps the map and the advert video: 1 shows the map, 2 hides it and starts the video, and
	 * any other value changes nothing. INVISIBLE keeps the hidden view's space in the layout.
	 */
	public void showPane(int paneId)
	{
		switch(paneId)
		{
			case 1:
				this.mapFragment.getView().setVisibility(View.VISIBLE);
				this.adsVideo.setVisibility(View.INVISIBLE);
				break;
			case 2:
				this.mapFragment.getView().setVisibility(View.INVISIBLE);
				this.adsVideo.setVisibility(View.VISIBLE);
				new VideoBackground().playIntroVideo(this, adsVideo);
				break;
		}
	}


	public void drawRoute(String encodedPolyline, String distance)
	{
		this.distanceView.setText(distance);
		List<LatLng> decodedPolyline = PolylineDecoder.decodePolyline(encodedPolyline);
		PolylineOptions travelPathOptions = new PolylineOptions();
		travelPathOptions.color(Color.BLUE);
		travelPathOptions.width(5.0F);
		travelPathOptions.addAll(decodedPolyline);
		this.googleMap.addPolyline(travelPathOptions);
	}



	/**
	 * Back is ignored, so the trip screen cannot be left with the back key.
	 */
	@Override
	public void onBackPressed() {}

	/**
	 * Map and video items also close the menu. The stop item opens a non-cancelable end-of-trip
	 * dialog with the current trip data and last refresh stamps.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.tv_map:
				showPane(1);
				hideMenu();
				showTripMarker();
				break;
			case R.id.tv_video:
				showPane(2);
				hideMenu();
				break;
			case R.id.tv_stop:
				FragmentManager fragmentManager = this.getSupportFragmentManager();
				TripEndAlertDialog endAlertDialog = new TripEndAlertDialog();
				endAlertDialog.setTripData(getApplicationContext(), tripId, imeiNo,
						dateStamp, timeStamp, tariffId, currentLat, currentLng, bookingOid, couponFare, "2", 0.0);
				endAlertDialog.setCancelable(false);
				endAlertDialog.show(fragmentManager, "TripEndAlertDialog");
				break;
			case R.id.ib_menu:
				if (this.menuScroll.getVisibility() == View.GONE)
				{
					Animation animLeftRight = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.left_right);
					menuScroll.startAnimation(animLeftRight);
					menuButton.startAnimation(animLeftRight);

					RelativeLayout.LayoutParams menuParams = (RelativeLayout.LayoutParams) menuButton
							.getLayoutParams();
					// Passing 0 removes the right-edge rule, so the button can sit to the left of
					// the opened menu.
					menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					menuParams.addRule(RelativeLayout.LEFT_OF, R.id.sv_menu);
					menuScroll.setVisibility(View.VISIBLE);
					menuButton.setLayoutParams(menuParams);
				} else
				{
					hideMenu();
				}
			default:
				break;
		}
	}

	/**
	 * Order matters here. The package terms must be committed to TariffPref before startService,
	 * since the service reads them in its own onCreate. durationFormatter must exist before the
	 * timer's first tick and before loadTripState. The handler is created here for onResume to
	 * use.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		// Keeps the display awake while the meter runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.pack_tariff);

		this.gpsPrefs = getSharedPreferences("GPSPref", MODE_PRIVATE);
		this.loginPrefs = getSharedPreferences("LoginPref", MODE_PRIVATE);
		this.tariffPrefs = getSharedPreferences("TariffPref", MODE_PRIVATE);

		this.tariffEditor = this.tariffPrefs.edit();

		this.gpsEditor = this.gpsPrefs.edit();

		this.imeiNo = this.gpsPrefs.getString("DeviceImeiNo", "");
		this.driverName = this.loginPrefs.getString("DriverName", "");
		this.vehicleNo = this.loginPrefs.getString("VehicleNo", "");
		this.companyId = this.loginPrefs.getString("CompanyID", "");
		this.orgId = this.loginPrefs.getString("OrganzId", "");
		this.userOid = this.loginPrefs.getString("UserOID", "");
		this.tokenId = this.loginPrefs.getString("TokenID", "");

		this.totalFareView = ((TextView) findViewById(R.id.tv_total_fare));
		this.fareView = ((TextView) findViewById(R.id.tv_fare));
		this.durationView = ((TextView) findViewById(R.id.tv_duration));
		this.distanceView = ((TextView) findViewById(R.id.tv_distance));

		this.driverNameView = ((TextView) findViewById(R.id.tv_driver_name));

		this.mapButton = ((TextView) findViewById(R.id.tv_map));
		this.videoButton = ((TextView) findViewById(R.id.tv_video));
		this.stopButton = ((TextView) findViewById(R.id.tv_stop));
		this.menuButton = ((ImageButton) findViewById(R.id.ib_menu));
		this.panicButton = ((ImageButton) findViewById(R.id.ib_panic));

		this.driverPhoto = ((ImageView) findViewById(R.id.iv_driver));
		this.adsVideo = ((VideoView) findViewById(R.id.vv_ads));
		this.menuScroll = ((ScrollView) findViewById(R.id.sv_menu));

		this.durationTitleView = ((TextView) findViewById(R.id.tv_duration_title));
		this.fareTitleView = ((TextView) findViewById(R.id.tv_fare_title));
		this.vehicleNoView = ((TextView) findViewById(R.id.tv_veh_no));

		this.markerTitle = "My Location";
		this.markerOptions = new MarkerOptions();
		this.mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map));
		this.googleMap = this.mapFragment.getMap();

		// Already on the UI thread, so this runs at once and the fonts are set before the screen
		// first draws.
		runOnUiThread(new TypefaceLoadTask(this));

		// Trip and package values come from the launching intent; a missing number reads as 0 and
		// a missing BookingOID as null.
		Bundle bundle = getIntent().getExtras();
		this.tariffId = bundle.getInt("tariffId");
		this.durationSec = bundle.getLong("Duration");
		this.tripId = bundle.getLong("tripId");
        this.bookingOid = bundle.getString("BookingOID");
		this.destLat = bundle.getDouble("toLat");
		this.destLng = bundle.getDouble("toLng");
		this.totalKm = bundle.getDouble("TotalKm");
        this.couponFare = bundle.getDouble("CouponFare");
		this.packageKm = bundle.getDouble("packageKm");
		this.packageHours = bundle.getInt("packageHrs");
		this.packageFare = bundle.getDouble("packageFares");
		this.addtKmRate = bundle.getDouble("addtFare");
		this.addtHourRate = bundle.getDouble("addtHour");

		// Example: an 8-hour package gives 28800 seconds, stored below as SelectedHourinSec.
		this.hourLimitSec = (3600 * this.packageHours);
		this.gpsEditor.putLong("RunningTripID", tripId);
		this.gpsEditor.commit();

		// For 8 hours, 80 km, 10 per km and 100 per hour this reads "8 Hrs - 80.0 Kms (Rs
		// 10.0/addtKm - Rs 100.0/addtHr)".
		packageDisplay = packageHours + " Hrs - " + packageKm + " Kms " + "(Rs " + addtKmRate + "/addtKm - Rs " + addtHourRate + "/addtHr)";

		this.driverNameView.setText(this.driverName);
		this.vehicleNoView.setText(this.vehicleNo);

		this.tariffEditor.putString("PackageDisplay", packageDisplay);
		// Doubles are stored as long bit patterns, matching the longBitsToDouble reads in the
		// service.
		this.tariffEditor.putLong("TotalKm", Double.doubleToLongBits(this.totalKm));
		this.tariffEditor.putLong("packageFares", Double.doubleToLongBits(this.packageFare));
		this.tariffEditor.putLong("packageKm", Double.doubleToLongBits(this.packageKm));
		this.tariffEditor.putInt("packageHrs", this.packageHours);
		this.tariffEditor.putLong("SelectedHourinSec", this.hourLimitSec);
		this.tariffEditor.putLong("addtFare", Double.doubleToLongBits(this.addtKmRate));
		this.tariffEditor.putLong("addtHour", Double.doubleToLongBits(this.addtHourRate));
		this.tariffEditor.putLong("RunningTripID", this.tripId);
		this.tariffEditor.commit();

		this.panicSender = new TripAlertSender();
		this.durationFormatter = new ElapsedTimeFormatter();
		this.durationTimer = new Timer();
		// The first tick comes after one second, then every second; at a fixed rate, delayed ticks
		// catch up, so the count follows wall time.
		this.durationTimer.scheduleAtFixedRate(new DurationTimerTask(this), 1000L, 1000L);

		this.currentLat = Double.longBitsToDouble(this.gpsPrefs.getLong("GPSLat", 0L));
		this.currentLng = Double.longBitsToDouble(this.gpsPrefs.getLong("GPSLng", 0L));

		loadTripState();
		requestRoute();
		this.handler = new Handler();
		// Created here but first posted in onResume.
		this.refreshTask = new TripRefreshTask(this);

		loadDriverPhoto();
		showTripMarker();
		// Started after the commit above. Starting a service that is already running does not
		// rerun its onCreate, so it keeps its own state.
		startService(new Intent(getApplicationContext(), PackageDistanceCalcService.class));

		this.mapButton.setOnClickListener(this);
		this.stopButton.setOnClickListener(this);
		this.videoButton.setOnClickListener(this);
		this.menuButton.setOnClickListener(this);
		// The panic button reacts only to a long press.
		this.panicButton.setOnLongClickListener(this);
	}

	/**
	 * Vibrates for 250 ms and sends a panic alert with the position and stamps from the last
	 * refresh. It returns true so the press is consumed.
	 */
	@Override
	public boolean onLongClick(View view)
	{
		Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(250L);
		panicSender.sendPanicAlert(getApplicationContext(),tripId, imeiNo, dateStamp, timeStamp,
				this.currentLat, this.currentLng, this.companyId, this.userOid, this.tokenId, this.orgId);
		Toast.makeText(getApplicationContext(), "Panic Alert Sent", Toast.LENGTH_LONG).show();
		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Refresh runs only while the activity is visible: it starts here and is removed in
		// onStop, or here after a pause without a stop.
		this.handler.removeCallbacks(this.refreshTask);
		this.handler.postDelayed(this.refreshTask, 5000);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		this.handler.removeCallbacks(this.refreshTask);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The trip's duration is counted for as long as the screen lives.
		this.durationTimer.cancel();
	}
}
