/*
 * Shows the booked customer's pickup point and the driver's position on a map, draws the route
 * between them, and measures the distance driven before the trip starts. Positions are read from
 * the GPSLat and GPSLng entries in GPSPref, where they are stored as raw double bits. Between
 * onResume and onStop, a handler posts LocationUpdateTask every 5 s. That task calls
 * trackDistance, which adds accepted segments to the totals and sends a location report on every
 * second tick. When GPSPref flags GPS as enabled, Start shows a confirmation dialog.
 * startTripActivity then makes a daily trip id, reports the start and forwards the booking extras
 * to a tariff screen.
 */
package com.braravel.qsonlinemeter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.braravel.taximeter.network.UserLocationRouteTask;
import com.braravel.taximeter.helpers.PolylineDecoder;
import com.braravel.taximeter.helpers.TimeUtil;
import com.braravel.taximeter.helpers.TripAlertSender;
import com.braravel.taximeter.dialog.TripStartAlertDialog;
import com.braravel.taximeter.meter.MeterTariffActivity;
import com.braravel.taximeter.osupdown.OSUpDownActivity;
import com.braravel.taximeter.packages.PackageTariffActivity;
import com.braravel.taximeter.util.BearingCalculator;
import com.braravel.taximeter.util.DateTimeUtil;
import com.braravel.taximeter.util.DirectionsUrlBuilder;
import com.braravel.taximeter.util.DistanceCalculator;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows the customer's location on a map and allows the driver to start a trip.
 *
 * This activity requests the route from the driver's current position to the
 * customer's pickup location. It tracks the distance travelled so far
 * and provides a panic button. The Start button opens the trip start dialog,
 * and startTripActivity opens the tariff screen for the trip type.
 *
 */
public class UserLocationActivity extends FragmentActivity implements View.OnClickListener,
        View.OnLongClickListener {

    /**
     * Package-visible so LocationUpdateTask can repost itself on it. It is created in onCreate
     * after the first trackDistance call, which does not use it.
     */
    Handler handler;
    /**
     * One LocationUpdateTask instance is kept, so onResume and onStop remove exactly the copy that
     * was posted.
     */
    private Runnable locationRunnable;
    private AlertDialog.Builder locationDialogBuilder;
    private AlertDialog locationDialog;
    private TextView userNameView, userMobileView, fromView, toView, distanceView;
    private ImageButton startButton, panicButton;
    private MarkerOptions myMarkerOptions, customerMarkerOptions, fromMarkerOptions;
    /**
     * Created on the first valid position and then only moved, so the driver has a single marker.
     */
    private Marker myMarker;
    private Marker customerMarker;
    private LatLng fromLatLng;
    private LatLng fromPoint;
    private LatLng currentPoint;
    /**
     * Anchor for distance measurement. It is null until the first trackDistance call, then moves
     * only when a segment is accepted or rejected as a jump.
     */
    private LatLng lastPoint;
    private LatLng cameraPoint;
    private Double segmentDistance;
    private Double bearing;
    private Double avgSpeed;
    /**
     * Pickup coordinates from the extras. A latitude of 0 is read as no pickup point by
     * updateMyMarker and showFromMarker.
     */
    private double currentLat, currentLng, fromLat = 0, fromLng = 0;
    private TripAlertSender dataSender;
    private Bundle tripExtras;
    private GoogleMap map;
    private long currentDateMillis;
    private int tripNumber, tariffId, batteryStatus;
    private String fromLocation, toLocation, username, userMobile, bookingOid, userOid,
            driverOid, totalKmText, availableKmText, tripSuffix;
    /**
     * Kilometres accepted since this screen was created; saveTrip reports this value.
     */
    private Double totalKm = 0.0;
    private Double availableEmptyKm;
    /**
     * Kilometres accepted since the last location report. It is turned into avgSpeed and cleared
     * after each send.
     */
    private Double pendingKm = 0.0;
    private String deviceImei, companyId, tokenId, organizationId;
    private Date storedDate, today;
    private String dateText, timeText;
    private SharedPreferences gpsPrefs, loginPrefs;
    private long tripId;
    /**
     * Alternates between 0 and 1 so trackDistance reports on every second call.
     */
    private int tickCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_location);
        startButton = (ImageButton) findViewById(R.id.ib_start);
        userNameView = (TextView) findViewById(R.id.tv_user_name);
        userMobileView = (TextView) findViewById(R.id.tv_user_mobile);
        fromView = (TextView) findViewById(R.id.tv_from_loc);
        toView = (TextView) findViewById(R.id.tv_to_loc);
        distanceView = (TextView) findViewById(R.id.tv_distance);
        panicButton = (ImageButton) findViewById(R.id.ib_panic);
        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

        dataSender = new TripAlertSender();
        locationDialogBuilder = new AlertDialog.Builder(UserLocationActivity.this);
        gpsPrefs = getSharedPreferences("GPSPref", Context.MODE_PRIVATE);
        loginPrefs = getSharedPreferences("LoginPref", Context.MODE_PRIVATE);

        companyId = loginPrefs.getString("CompanyID", "");
        driverOid = loginPrefs.getString("DriverOID", "");
        tokenId = loginPrefs.getString("TokenID", "");
        organizationId = loginPrefs.getString("OrganzId", "");
        userOid = loginPrefs.getString("UserOID", "");
        deviceImei = gpsPrefs.getString("DeviceImeiNo", "");

        dateText = DateTimeUtil.getDateString();
        timeText = DateTimeUtil.getTimeString();

        // Reports that this screen was opened, using the same device and login identifiers that
        // MainActivity sends with the home status.
        dataSender.sendLocationStatus(getApplicationContext(), deviceImei, dateText,
                timeText, companyId, userOid, tokenId, organizationId);

        panicButton.setOnLongClickListener(this);
        // Runs as soon as gpsPrefs is loaded. It seeds lastPoint with the stored position and
        // moves tickCount to 1, so the first scheduled tick sends a report.
        trackDistance();

        handler = new Handler();
        locationRunnable = new LocationUpdateTask(this);

        // The screen must be started with the booking extras; any numeric key that is missing
        // reads back as 0.
        tripExtras = this.getIntent().getExtras();
        fromLat = tripExtras.getDouble("FromLat");
        fromLng = tripExtras.getDouble("FromLng");
        username = tripExtras.getString("Username");
        userMobile = tripExtras.getString("UserMobileNo");
        fromLocation = tripExtras.getString("FromLoc");
        toLocation = tripExtras.getString("ToLoc");
        tariffId = tripExtras.getInt("tariffId");
        bookingOid = tripExtras.getString("BookingOID");
        // Kept for saveTrip, which rounds it and sends it with the trip start.
        availableEmptyKm = tripExtras.getDouble("avilEmptyKm");

        userNameView.setText(username);
        userMobileView.setText(userMobile);
        fromView.setText(fromLocation);
        toView.setText(toLocation);

        fromLatLng = new LatLng(fromLat, fromLng);
        // Decoded from long bits, the same encoding LocSaveTask uses when writing. A missing key
        // decodes to 0.0, which updateMyMarker treats as no position.
        currentLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
        currentLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));
        // Runs after fromLat is set, so when a position exists, creating the first marker also
        // draws the customer marker and requests the route.
        updateMyMarker(currentLat, currentLng);

        startButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // This is the stored flag, not a live check of the location provider.
        boolean gpsEnabled = gpsPrefs.getBoolean("IsGPSEnabled", false);
        if (gpsEnabled) {
            FragmentManager manager = getSupportFragmentManager();
            TripStartAlertDialog startDialog = new TripStartAlertDialog();
            // Puts false into the dialog's cancelable setting.
            startDialog.setCancelable(false);
            startDialog.setActivity(UserLocationActivity.this);
            startDialog.show(manager, "TripStart");
        } else {
            // The builder is shared across clicks; each click sets the title, message and button
            // again and creates a new dialog.
            locationDialogBuilder.setTitle("Location settings");
            locationDialogBuilder.setMessage("Location settings is not enabled. Do you want to enable location?");
            locationDialogBuilder.setPositiveButton("Go to Settings",
                    new LocationSettingsListener(UserLocationActivity.this));
            locationDialog = locationDialogBuilder.create();
            // The window type is set before show(), because it cannot change once the window is
            // added; a system alert window needs the matching overlay permission.
            locationDialog.getWindow().setType(LayoutParams.TYPE_SYSTEM_ALERT);
            locationDialog.show();
        }
    }

    /** Updates the driver's position marker on the map. */
    private void updateMyMarker(Double lat, Double lng) {
        // A latitude of exactly 0 means no position yet, so nothing is drawn and the camera does
        // not move.
        if (lat != 0) {
            // Once the marker exists only its position changes, so the pickup marker and route
            // request below come from this method once.
            if (myMarker != null) {
                LatLng position = new LatLng(lat, lng);
                myMarker.setPosition(position);
            } else {
                myMarkerOptions = new MarkerOptions();
                LatLng position = new LatLng(lat, lng);
                myMarkerOptions.position(position);
                myMarkerOptions.title("My Location");
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_book_accept);
                myMarkerOptions.icon(icon);
                myMarker = map.addMarker(myMarkerOptions);
                myMarker.showInfoWindow();

                // Drawn only when the marker is first created, and only if the extras gave a
                // non-zero pickup latitude.
                if (fromLat != 0) {
                    showCustomerLocation(fromLat, fromLng);
                }
            }
            // Frames currentLat and currentLng rather than the arguments; each caller passes those
            // same fields.
            fitCameraToRoute();
        }
    }

    /** Requests the route to the customer and shows a marker at the driver's current position. */
    private void showFromMarker() {
        // Re-reads the stored position so the route starts from the latest saved reading.
        currentLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
        currentLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));

        // The route is requested only when a pickup latitude exists; the start marker below is
        // added either way.
        if (fromLat != 0) {
            String url = new DirectionsUrlBuilder()
                    .buildDirectionsUrl(currentLat, currentLng, fromLat, fromLng);
            UserLocationRouteTask routeTask = new UserLocationRouteTask(
                    UserLocationActivity.this);
            routeTask.execute(new String[]{url});
        }

        // Each call adds a new marker, and none of them is kept or removed here.
        fromMarkerOptions = new MarkerOptions();
        LatLng position = new LatLng(currentLat, currentLng);
        fromMarkerOptions.position(position);
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.from_marker);
        fromMarkerOptions.icon(icon);
        map.addMarker(fromMarkerOptions);
    }

    /** Adjusts the map camera to show both the driver and the customer. */
    private void fitCameraToRoute() {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        cameraPoint = new LatLng(currentLat, currentLng);
        boundsBuilder.include(cameraPoint);

        // The pickup point is included only when both coordinates are non-zero; otherwise the
        // bounds hold the driver alone.
        if (fromLat != 0 && fromLng != 0) {
            boundsBuilder.include(fromLatLng);
        }

        // This overload takes an explicit 200 by 200 pixel area with 10 px padding, so it does not
        // depend on the map view having been laid out.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                boundsBuilder.build(), 200, 200, 10);
        map.moveCamera(cameraUpdate);

        UiSettings settings = map.getUiSettings();
        settings.setZoomControlsEnabled(true);
    }

    /** Accumulates the distance travelled and periodically reports the location. */
    final void trackDistance() {
        // If no new position was stored since the last tick, the same point is read and the
        // segment has zero length.
        currentLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
        currentLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));

        // On the first call the anchor is the current position itself, so that segment measures
        // zero.
        if (lastPoint == null) {
            lastPoint = new LatLng(currentLat, currentLng);
            fromPoint = lastPoint;
        } else {
            fromPoint = lastPoint;
        }

        currentPoint = new LatLng(currentLat, currentLng);
        // Distance is measured from the anchor, not from the previous reading. Small moves that
        // each fall below MIN_STEP_KM therefore add up until the gap from the anchor passes it.
        segmentDistance = DistanceCalculator.calculateDistance(fromPoint.latitude,
                fromPoint.longitude, currentPoint.latitude, currentPoint.longitude);

        // A segment counts only if it lies strictly between MIN_STEP_KM and MAX_STEP_KM. A value
        // exactly equal to MIN_STEP_KM falls through every branch and leaves lastPoint unchanged.
        if (segmentDistance > TimeUtil.MIN_STEP_KM
                && segmentDistance < TimeUtil.MAX_STEP_KM) {
            // An accepted segment goes to both the trip total and the pending amount used for the
            // next speed figure.
            totalKm += segmentDistance;
            pendingKm += segmentDistance;
            lastPoint = currentPoint;
        } else if (segmentDistance < TimeUtil.MIN_STEP_KM) {
            // The anchor stays put, so the next segment is measured from the same point.
            fromPoint = lastPoint;
        } else if (segmentDistance >= TimeUtil.MAX_STEP_KM) {
            // A jump at or above MAX_STEP_KM moves the anchor without adding distance, so one bad
            // fix does not inflate the total.
            lastPoint = currentPoint;
        }

        // Uses the device locale, at most two decimals: 3.456 km becomes "3.46 km". saveTrip later
        // reformats totalKmText with US symbols.
        DecimalFormat decimalFormat = new DecimalFormat("##.##");
        totalKmText = decimalFormat.format(totalKm) + " km";

        dateText = DateTimeUtil.getDateString();
        timeText = DateTimeUtil.getTimeString();
        // Taken over the same span as the distance check, from the anchor to the current point.
        bearing = BearingCalculator.calculateBearing(fromPoint.latitude,
                fromPoint.longitude, currentPoint.latitude, currentPoint.longitude);

        // Send the location on every second call
        if (tickCount == 1) {
            // The last battery level stored in GPSPref, or 0 if none was stored.
            batteryStatus = gpsPrefs.getInt("BatteryStatus", 0);
            // The divisor 0.002777777777777778 is 10/3600 hours, so km in the two 5 s ticks since
            // the last send becomes km/h. For example, 0.02 km gives 7.2.
            avgSpeed = pendingKm / 0.002777777777777778;

            dataSender.sendLocation(getApplicationContext(), 0,
                    deviceImei, currentPoint.latitude, currentPoint.longitude,
                    dateText, timeText, avgSpeed,
                    bearing, batteryStatus, companyId);
            // The marker and camera follow the driver only on report ticks, every 10 s at the 5 s
            // repost rate.
            updateMyMarker(currentLat, currentLng);
            // Clearing pendingKm starts the next speed window; totalKm keeps growing.
            pendingKm = 0.0;
            tickCount = 0;
        } else {
            tickCount++;
        }
    }

    /** Passes the trip start details to the helper. */
    private void saveTrip() {
        DecimalFormat decimalFormat = new DecimalFormat("##.##", new DecimalFormatSymbols(Locale.US));
        // Rounded to two places through text, then parsed back for sending. The US symbols keep the
        // point that parseDouble reads, whatever the device locale is.
        totalKmText = decimalFormat.format(totalKm);
        // For example, 7.456 formats as "7.46" and parses back to 7.46.
        availableKmText = decimalFormat.format(availableEmptyKm);

        // dateText, timeText and the coordinates are the values last set by trackDistance or
        // onCreate, not read again at this moment.
        dataSender.sendTripStart(getApplicationContext(), tripId, deviceImei,
                Double.parseDouble(availableKmText),
                Double.parseDouble(totalKmText), dateText, timeText,
                tariffId, currentLat, currentLng, driverOid, bookingOid,
                companyId, userOid, tokenId, organizationId);
    }

    /** Draws the customer's pickup location marker on the map. */
    public void showCustomerLocation(Double fromLat, Double fromLng) {
        // The parameters shadow the fromLat and fromLng fields, and the marker uses the arguments.
        customerMarkerOptions = new MarkerOptions();
        LatLng position = new LatLng(fromLat, fromLng);
        customerMarkerOptions.position(position);
        customerMarkerOptions.title("Customer Location");
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_user);
        customerMarkerOptions.icon(icon);
        customerMarker = map.addMarker(customerMarkerOptions);
        // Hiding and then showing pops this marker's title. Google Maps keeps one info window open
        // at a time, so this closes the driver's window.
        customerMarker.hideInfoWindow();
        customerMarker.showInfoWindow();

        // Chains into the route request and the start marker, so drawing the customer also draws
        // those.
        showFromMarker();
    }

    /** Draws the route polyline on the map and shows the distance. */
    public void showRouteLine(String routePolyline, String distanceText) {
        distanceView.setText(distanceText);

        List<LatLng> points = PolylineDecoder.decodePolyline(routePolyline);
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(Color.BLUE);
        polylineOptions.width(5.0F);
        polylineOptions.addAll(points);

        // Each call adds another polyline; earlier ones are not removed here.
        map.addPolyline(polylineOptions);
    }

    /** Navigates to the appropriate tariff screen based on the trip type. */
    public void startTripActivity() {
        // The id is made before saveTrip, so the start report carries the same tripId that is put
        // into the extras.
        tripId = generateTripId();
        tripExtras.putLong("tripId", tripId);
        // Tariff screens start with TotalKm at INITIAL_TOTAL and TotalFare at INITIAL_FARE,
        // whatever was tracked here.
        tripExtras.putDouble("TotalKm", TimeUtil.INITIAL_TOTAL);
        tripExtras.putDouble("TotalFare", TimeUtil.INITIAL_FARE);

        saveTrip();

        // Types 3 and 4 both open OSUpDownActivity and differ only in the tariffId carried in the
        // extras. Any other value starts no screen and leaves this one open.
        switch (tariffId) {

            case 1:
                Intent meterIntent = new Intent(getApplicationContext(),
                        MeterTariffActivity.class);
                meterIntent.putExtras(tripExtras);
                startActivity(meterIntent);
                // Finishing after the start removes this screen, so Back from the tariff screen
                // does not return here.
                finish();
                break;

            case 2:
                Intent packageIntent = new Intent(getApplicationContext(),
                        PackageTariffActivity.class);
                packageIntent.putExtras(tripExtras);
                startActivity(packageIntent);
                finish();
                break;

            case 3:
                Intent osUpIntent = new Intent(getApplicationContext(),
                        OSUpDownActivity.class);
                osUpIntent.putExtras(tripExtras);
                startActivity(osUpIntent);
                finish();
                break;

            case 4:
                Intent roamingIntent = new Intent(getApplicationContext(),
                        OSUpDownActivity.class);
                roamingIntent.putExtras(tripExtras);
                startActivity(roamingIntent);
                finish();
                break;
        }
    }

    /** Creates a unique trip ID using the date and a counter. */
    public Long generateTripId() {
        // Trip numbers are counted per day: currentDate holds the last day an id was made, and
        // tripId holds the next number to use.
        SharedPreferences tripPrefs = getSharedPreferences("TripEndDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor tripEditor = tripPrefs.edit();
        currentDateMillis = tripPrefs.getLong("currentDate", 0);
        storedDate = new Date(currentDateMillis);
        tripNumber = tripPrefs.getInt("tripId", 1);

        // Formatting and then parsing with a day-only pattern drops the time of day, so today is
        // midnight and can be compared with the stored date.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        String todayString = dateFormat.format(Calendar.getInstance().getTime());
        try {
            today = dateFormat.parse(todayString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The new date is staged before the comparison below, which still uses the storedDate read
        // earlier.
        tripEditor.putLong("currentDate", today.getTime());

        // Same day: the stored counter is used and then advanced. For example, a stored 3 gives
        // suffix "03" after the compact date, and 4 is saved.
        if (today.equals(storedDate)) {
            if (tripNumber < 10) {
                tripSuffix = "0" + tripNumber;
            } else {
                tripSuffix = String.valueOf(tripNumber);
            }

            // The id is the compact date string followed by the suffix, parsed as one number.
            tripId = Long.parseLong(DateTimeUtil.getCompactDate() + tripSuffix);
            tripEditor.putInt("tripId", tripNumber + 1);
        } else {
            // New day: the counter is reset to 1, committed and read back, so the day's first trip
            // gets "01" and 2 is saved next.
            tripEditor.putInt("tripId", 1);
            tripEditor.commit();
            tripNumber = tripPrefs.getInt("tripId", 1);

            if (tripNumber < 10) {
                tripSuffix = "0" + tripNumber;
            } else {
                tripSuffix = String.valueOf(tripNumber);
            }

            tripId = Long.parseLong(DateTimeUtil.getCompactDate() + tripSuffix);
            tripEditor.putInt("tripId", tripNumber + 1);
        }

        // This final commit writes the new date and the advanced counter together.
        tripEditor.commit();
        return tripId;
    }

    @Override
    public boolean onLongClick(View v) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // A 250 ms vibration confirms the long press before the alert is sent.
        vibrator.vibrate(250);
        // Sends the position and time fields as last set by trackDistance or onCreate, up to one
        // tick old.
        dataSender.sendPanicAlert(getApplicationContext(), 0, deviceImei,
                dateText, timeText, currentLat, currentLng, companyId,
                userOid, tokenId, organizationId);
        Toast.makeText(getApplicationContext(), "Panic Alert Sent", Toast.LENGTH_LONG).show();
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // First tick is 5 s after resume. A copy still posted from before a pause without a stop
        // is removed first, so only one loop runs.
        handler.removeCallbacks(locationRunnable);
        handler.postDelayed(locationRunnable, 5000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the loop here halts tracking and location reports while the screen is hidden.
        // onResume restarts it, and the totals are kept.
        handler.removeCallbacks(locationRunnable);
    }
}
