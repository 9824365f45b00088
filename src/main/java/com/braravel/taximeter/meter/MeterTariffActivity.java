/*
 * Shows a running trip. It copies the trip's tariff from the launching intent into the tariff
 * preferences and starts MeterDistanceCalcService to do the metering. While the screen is visible,
 * it reads back every five seconds the fare, distance and duration strings the service writes, and
 * shows them. A Google map follows the current position from the GPS preferences; when a
 * destination is given, a route is requested and the camera fits the trip start, from point and
 * destination. A side menu switches between map and ad video and opens the stop dialog, and a long
 * press on the panic button sends an alert.
 */
package com.braravel.taximeter.meter;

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

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.braravel.qsonlinemeter.R;
import com.braravel.taximeter.dialog.TripEndAlertDialog;
import com.braravel.taximeter.helpers.PolylineDecoder;
import com.braravel.taximeter.helpers.TripAlertSender;
import com.braravel.taximeter.helpers.VideoBackground;
import com.braravel.taximeter.network.MeterRouteTask;
import com.braravel.taximeter.util.DirectionsUrlBuilder;
import com.braravel.taximeter.util.ImageDecoder;

import java.util.List;

public class MeterTariffActivity extends FragmentActivity implements View.OnClickListener, View.OnLongClickListener {

    // Model
    SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    private Marker startMarker;
    private Marker endMarker;
    private Marker destMarker;
    private CameraPosition cameraPosition;
    private MarkerOptions startMarkerOptions;
    private MarkerOptions endMarkerOptions;
    private MarkerOptions destMarkerOptions;
    private LatLng currentLatLng;
    /**
     * Set once, the first time a non-zero position is seen; it is one corner of the bounds fit.
     */
    private LatLng tripStartLatLng;
    private LatLng fromLatLng;
    private LatLng toLatLng;
    /**
     * Runs TariffRefresher, which reposts itself through this handler.
     */
    Handler handler;
    private Runnable updateTask;
    private long tripId;
    private SharedPreferences gpsPrefs;
    private SharedPreferences.Editor tariffEditor;
    private SharedPreferences.Editor gpsEditor;
    private SharedPreferences loginPrefs;
    private SharedPreferences tariffPrefs;
    private int tariffId;
    private Double fromLat;
    private Double fromLng;
    private Double toLat;
    private Double toLng;
    private Double waitFare;
    private Double startFare;
    private Double minKm;
    private Double dayAddtFare;
    private Double nightAddtFare;
    private Double couponFare;
    private Double rideFare;
    private Double gpsLat;
    private Double gpsLng;
    String deviceImei;
    String currentDate;
    String currentTime;
    /**
     * Latest strings read from the tariff preferences; FareDisplayUpdater copies them into the
     * views.
     */
    String fareText;
    String totalFareText;
    String totalKmText;
    String durationText;
    private String bookingId;
    /**
     * Filled in by TariffRefresher when a refresh throws, then sent as an error log.
     */
    String errorMessage;
    String errorClass;
    private String driverName;
    private String vehicleNo;
    private String locationLabelText = "My Location";
    private String companyId;
    private String organizationId;
    private String userOid;
    private String tokenId;
    private Intent serviceIntent;
    TripAlertSender uploader;

    // View
    RelativeLayout rootLayout;
    TextView totalFareView;
    TextView fareView;
    TextView distanceView;
    TextView driverNameView;
    TextView vehicleNoView;
    TextView durationView;
    private TextView mapButton;
    private TextView videoButton;
    private TextView stopButton;
    TextView durationTitleView;
    TextView fareTitleView;
    private ImageButton menuButton;
    private ImageButton panicButton;
    private ImageView driverPhoto;
    private VideoView adVideo;
    private ScrollView menuScroll;

    private void restoreState() {
        // Fetch Total Fare & Meter Fare
        refreshFare();
    }

    // Revise meter fare, total fare
    final void refreshFare() {
        // Current GPS position
        gpsLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
        gpsLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));
        currentLatLng = new LatLng(gpsLat, gpsLng);
        // Meter Fare
        fareText = tariffPrefs.getString("MeterFare", "");
        totalFareText = tariffPrefs.getString("TotalFareStr", "");
        totalKmText = tariffPrefs.getString("TotalKmStr", "");
        durationText = tariffPrefs.getString("Duration", "");
        // Update controls
        fareView.post(new FareDisplayUpdater(this));
        updateDisplay();
    }

    /**
     * 1 shows the map and 2 shows and starts the ad video; any other id changes nothing.
     */
    public void switchContent(int id) {
        switch (id) {
            case 1:
                mapFragment.getView().setVisibility(View.VISIBLE);
                adVideo.setVisibility(View.INVISIBLE);
                break;
            case 2:
                mapFragment.getView().setVisibility(View.INVISIBLE);
                adVideo.setVisibility(View.VISIBLE);
                new VideoBackground().playIntroVideo(this, adVideo);
                break;
        }
    }

    // Refresh the duration label and the map
    private void updateDisplay() {
        durationView.post(new MapRouteUpdater(this));
    }

    // Update map with user & marker
    final void updateMap() {
        try {
            // A latitude of 0.0 means no position yet, so the marker and camera are left alone.
            if (currentLatLng.latitude != 0.0) {
                // Start Marker
                if (startMarker != null) {
                    startMarker.setPosition(new LatLng(gpsLat, gpsLng));
                } else {
                    startMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_trip_start)).position(currentLatLng).title(locationLabelText);
                    startMarker = googleMap.addMarker(startMarkerOptions);
                    tripStartLatLng = new LatLng(currentLatLng.latitude, currentLatLng.longitude);
                }
                // Camera pan
                cameraPosition = new CameraPosition.Builder().target(currentLatLng).zoom(16).build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                startMarker.showInfoWindow();
            }
            // Fit to bounds after receiving points A & B
            if (toLat != 0.00 && gpsLat != 0.00) {
                fitMapBounds();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Set to bounds from A to B
    private void fitMapBounds() {
        LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
        fromLatLng = new LatLng(fromLat, fromLng);
        toLatLng = new LatLng(toLat, toLng);
        latLngBuilder.include(tripStartLatLng);
        latLngBuilder.include(fromLatLng);
        latLngBuilder.include(toLatLng);
        // The bounds span the trip start, from point and destination; 250 by 250 is the target
        // size in pixels and 10 the padding.
        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBuilder.build(), 250, 250, 10);
        googleMap.moveCamera(cameraUpdate);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
    }

    // Fetch the route from the current position to the destination
    private void fetchRoute() {
        // A route is requested only when both a destination and a position exist.
        if (toLat != 0.00 && gpsLat != 0.00) {
            DirectionsUrlBuilder urlBuilder = new DirectionsUrlBuilder();
            String dataUrl = urlBuilder.buildDirectionsUrl(gpsLat, gpsLng, toLat, toLng);
            new MeterRouteTask(this).execute(new String[]{dataUrl});
        }
    }

    private void loadDriverPhoto() {
        String photo = loginPrefs.getString("DriverPhoto","");
        try {
            Bitmap bitmap = ImageDecoder.decodeBitmap(photo);
            driverPhoto.setImageBitmap(bitmap);
        } catch (Exception e) {
            driverPhoto.setImageResource(R.drawable.driver);
            e.printStackTrace();
        }
    }

    // Draws path on Google Map
    public void drawRoute(String encoded, String distance) {
        // Both markers share the title End Location: one sits at the current position, the other
        // at the destination.
        endMarkerOptions = new MarkerOptions().position(new LatLng(gpsLat, gpsLng)).title("End Location");
        endMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.fromtomarker));
        endMarker = googleMap.addMarker(endMarkerOptions);
        endMarker.hideInfoWindow();
        // Hiding and then showing leaves the info window open.
        endMarker.showInfoWindow();
        destMarkerOptions = new MarkerOptions().position(new LatLng(toLat, toLng)).title("End Location");
        destMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.fromtomarker));
        destMarker = googleMap.addMarker(destMarkerOptions);
        destMarker.hideInfoWindow();
        destMarker.showInfoWindow();
        // Sets Distance
        distanceView.setText(distance);
        // Decodes polyline encoding
        List<LatLng> routePoints = PolylineDecoder.decodePolyline(encoded);
        // Draw polyline
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(Color.BLUE);
        polylineOptions.width(5f);
        polylineOptions.addAll(routePoints);
        googleMap.addPolyline(polylineOptions);
        // Fitting after the polyline is added frames the trip start, from point and destination.
        fitMapBounds();
    }

    // Stop back button
    @Override
    public void onBackPressed() {

    }

    // Button actions
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Show map
            case R.id.tv_map:
                // Shows the map, closes the menu, then redraws at the current position.
                switchContent(1);
                hideMenu();
                updateMap();
                break;
            // Play ad videos
            case R.id.tv_video:
                switchContent(2);
                hideMenu();
                break;
            // Stop button action
            case R.id.tv_stop:
                FragmentManager fm = getSupportFragmentManager();
                TripEndAlertDialog tripEndAlertDialog = new TripEndAlertDialog();
                // Appends seconds to the hh:mm text; the next refresh reloads it from preferences
                // without the suffix.
                durationText = durationText + ":00";
                // Position and date come from the last refresh; currentDate and currentTime stay
                // null until TariffRefresher first runs.
                tripEndAlertDialog.setTripData(
                        this, tripId, deviceImei, currentDate, currentTime, tariffId, currentLatLng.latitude, currentLatLng.longitude,
                        bookingId, couponFare, "1", 0.0);
                // With cancelling off, the dialog cannot be dismissed without an answer.
                tripEndAlertDialog.setCancelable(false);
                tripEndAlertDialog.show(fm, "TripEndAlertDialog");
                break;
            // Toggle menu
            case R.id.ib_menu:
                // Opening slides the menu in and moves the button from the right edge to the left
                // of the menu.
                if (menuScroll.getVisibility() == View.GONE) {
                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_right);
                    menuScroll.startAnimation(anim);
                    menuButton.startAnimation(anim);

                    RelativeLayout.LayoutParams menuParams = (RelativeLayout.LayoutParams) menuButton.getLayoutParams();
                    // A rule value of 0 removes ALIGN_PARENT_RIGHT.
                    menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    menuParams.addRule(RelativeLayout.LEFT_OF, R.id.sv_menu);

                    menuScroll.setVisibility(View.VISIBLE);
                    menuButton.setLayoutParams(menuParams);
                } else {
                    hideMenu();
                }
                break;
        }
    }

    private void hideMenu() {
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_left);
        menuButton.startAnimation(anim);
        menuScroll.startAnimation(anim);

        RelativeLayout.LayoutParams menuParams = (RelativeLayout.LayoutParams) menuButton.getLayoutParams();
        // The one-argument addRule turns ALIGN_PARENT_RIGHT back on.
        menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        menuScroll.setVisibility(View.GONE);
        menuButton.setLayoutParams(menuParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the meter runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.meter_tariff);

        // Controls
        rootLayout = (RelativeLayout) findViewById(R.id.relative);
        totalFareView = (TextView) findViewById(R.id.tv_total_fare);
        fareView = (TextView) findViewById(R.id.tv_fare);
        distanceView = (TextView) findViewById(R.id.tv_distance);
        driverNameView = (TextView) findViewById(R.id.tv_driver_name);
        durationView = (TextView) findViewById(R.id.tv_duration);
        mapButton = (TextView) findViewById(R.id.tv_map);
        videoButton = (TextView) findViewById(R.id.tv_video);
        stopButton = (TextView) findViewById(R.id.tv_stop);
        menuButton = (ImageButton) findViewById(R.id.ib_menu);
        panicButton = (ImageButton) findViewById(R.id.ib_panic);
        driverPhoto = (ImageView) findViewById(R.id.iv_driver);
        adVideo = (VideoView) findViewById(R.id.vv_ads);
        menuScroll = (ScrollView) findViewById(R.id.sv_menu);
        durationTitleView = (TextView) findViewById(R.id.tv_duration_title);
        fareTitleView = (TextView) findViewById(R.id.tv_fare_title);
        vehicleNoView = (TextView) findViewById(R.id.tv_veh_no);

        // SharedPrefs
        gpsPrefs = this.getSharedPreferences("GPSPref", MODE_PRIVATE);
        loginPrefs = this.getSharedPreferences("LoginPref", MODE_PRIVATE);
        tariffPrefs = this.getSharedPreferences("TariffPref", MODE_PRIVATE);
        gpsEditor = gpsPrefs.edit();
        tariffEditor = tariffPrefs.edit();

        deviceImei = gpsPrefs.getString("DeviceImeiNo", "");
        driverName = loginPrefs.getString("DriverName", "");
        vehicleNo = loginPrefs.getString("VehicleNo", "");
        companyId = loginPrefs.getString("CompanyID", "");
        organizationId = loginPrefs.getString("OrganzId", "");
        userOid = loginPrefs.getString("UserOID", "");
        tokenId = loginPrefs.getString("TokenID", "");

        // Markers
        startMarkerOptions = new MarkerOptions();

        driverNameView.setText(driverName);
        vehicleNoView.setText(vehicleNo);
        durationText = "00:00";
        durationView.setText(durationText);

        loadDriverPhoto();

        // Load custom font
        runOnUiThread(new TypefaceLoader(this));

        // Map Fragment
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);
        googleMap = mapFragment.getMap();

        uploader = new TripAlertSender();

        // Missing double extras read as 0.0, which the map code treats as no destination.
        Bundle bundle = getIntent().getExtras();
        tripId = bundle.getLong("tripId");
        tariffId = bundle.getInt("tariffId");
        startFare = bundle.getDouble("StartFare");
        dayAddtFare = bundle.getDouble("DayAddtFare");
        waitFare = bundle.getDouble("WaitFare");
        nightAddtFare = bundle.getDouble("NightAddtFare");
        couponFare = bundle.getDouble("CouponFare");
        rideFare = bundle.getDouble("RideFare");
        minKm = bundle.getDouble("MinKm");
        bookingId = bundle.getString("BookingOID");
        fromLat = bundle.getDouble("FromLat");
        fromLng = bundle.getDouble("FromLng");
        toLat = bundle.getDouble("toLat");
        toLng = bundle.getDouble("toLng");

        // The trip id goes to both files; the service reads it from the tariff preferences.
        gpsEditor.putLong("RunningTripID", tripId);
        gpsEditor.commit();
        tariffEditor.putLong("DayAddtFare", Double.doubleToLongBits(dayAddtFare));
        tariffEditor.putLong("NightAddtFare", Double.doubleToLongBits(nightAddtFare));
        tariffEditor.putLong("WaitFare", Double.doubleToLongBits(waitFare));
        tariffEditor.putLong("MinKm", Double.doubleToLongBits(minKm));
        tariffEditor.putLong("StartFare", Double.doubleToLongBits(startFare));
        tariffEditor.putLong("RideFare", Double.doubleToLongBits(rideFare));
        tariffEditor.putLong("RunningTripID", tripId);
        // Committed before startService, so the service's onCreate reads this trip's tariff.
        tariffEditor.commit();

        serviceIntent = new Intent(getApplicationContext(), MeterDistanceCalcService.class);
        startService(serviceIntent);

        gpsLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
        gpsLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));
        currentLatLng = new LatLng(gpsLat, gpsLng);

        // Shows whatever the service has written so far; the repeating refresh starts only in
        // onResume.
        restoreState();
        fetchRoute();

        handler = new Handler();
        updateTask = new TariffRefresher(this);

        // Draws the start marker now if a position is already stored.
        updateMap();

        // Register controls on click listener
        menuButton.setOnClickListener(this);
        mapButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        panicButton.setOnLongClickListener(this);
    }

    @Override
    public boolean onLongClick(View v) {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(250);
        // Sends the position from the last refresh.
        uploader.sendPanicAlert(getApplicationContext(), tripId, deviceImei, currentDate, currentTime, gpsLat, gpsLng, companyId, userOid, tokenId, organizationId);
        Toast.makeText(getApplicationContext(), "Panic Alert Sent", Toast.LENGTH_LONG).show();
        // Returning true consumes the long press, so no click follows.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A copy still posted from before a pause without a stop is removed first.
        handler.removeCallbacks(updateTask);
        // The first refresh comes 5 s after each resume, and TariffRefresher repeats it every 5 s.
        handler.postDelayed(updateTask, 5000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Refreshing stops while the screen is hidden; the service keeps metering.
        handler.removeCallbacks(updateTask);
    }

}
