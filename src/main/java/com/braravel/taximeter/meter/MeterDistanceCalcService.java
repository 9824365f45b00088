/*
 * Meters a trip in the background. Every five seconds, through ServiceTicker, it reads the latest
 * GPS position and battery level from the GPS preferences. It then adds billed distance, waiting
 * minutes and elapsed minutes, and prices them with the tariff the activity saved in the tariff
 * preferences. Results go back to the tariff preferences as strings and double bit patterns, which
 * MeterTariffActivity polls, and every second update also uploads position, speed and bearing.
 * Destroying the service ends the loop and wipes the tariff preferences.
 */
package com.braravel.taximeter.meter;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.maps.model.LatLng;
import com.braravel.taximeter.helpers.TimeUtil;
import com.braravel.taximeter.helpers.TripAlertSender;
import com.braravel.taximeter.util.BearingCalculator;
import com.braravel.taximeter.util.DateTimeUtil;
import com.braravel.taximeter.util.DistanceCalculator;
import com.braravel.taximeter.util.MinutesFormatter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MeterDistanceCalcService extends Service {

    private SharedPreferences gpsPrefs;
    private SharedPreferences tariffPrefs;
    private SharedPreferences.Editor tariffEditor;
    private SharedPreferences loginPrefs;
    /**
     * Billed distance; it grows only by accepted segments plus a small bonus, and nothing in this
     * class resets it.
     */
    private Double totalKm = 0.00;
    private Double startFare;
    private Double minKm;
    private Double perKmRate;
    private Double dayAddtFare;
    private Double nightAddtFare;
    private Double rawDistance;
    private Double speed;
    private Double bearing;
    private Double totalFare;
    private Double waitFare;
    private Double waitingFare;
    /**
     * Always 0 when the fare step starts, because it is reset right after use, so the whole excess
     * over minKm is rebilled at the current rate on every tick.
     */
    private Double pendingFare = 0.0;
    private Double currentLat;
    private Double currentLng;
    /**
     * The previous raw reading, used only for speed and bearing; billed distance is measured from
     * lastPoint instead.
     */
    private Double prevLat = 0.0;
    private Double prevLng = 0.0;
    private Double rideFare;
    private Double rideFareTotal = 0.0;
    private LatLng currentPoint;
    private LatLng previousPoint;
    /**
     * Anchor for billed distance. Stationary ticks leave it in place, so small drift is measured
     * against the same point and never summed.
     */
    private LatLng lastPoint;
    /**
     * Alternates between 0 and 1, so the upload runs on every second updateTrip call.
     */
    private int sendCounter = 0;
    private int durationCounter = 0;
    private int minutesElapsed = 0;
    private int waitCounter = 0;
    private int waitMinutes = 0;
    private int waitHours;
    private int waitMinuteRemainder;
    private long tripId;
    private long lastKmRounded = 0;
    private String currentTime;
    private String currentDate;
    private String meterFareStr;
    private String totalFareStr;
    private String totalKmStr;
    private String deviceImei;
    private String durationStr;
    private String waitHourStr;
    private String waitMinStr;
    private String companyId;
    private Double segmentDistance;
    Handler handler;
    Runnable updateTask;
    private TripAlertSender uploader;
    private int batteryStatus;

    // Update trip every 5s & calc fare
    void updateTrip() {

        // onCreate loads currentLat before the first call, so on that call the previous and
        // current readings are the same point.
        if (currentLat != null) {
            prevLat = currentLat;
            prevLng = currentLng;
        }
        // Get current LatLng
        currentLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
        currentLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));
        // Get Battery Status
        batteryStatus = gpsPrefs.getInt("BatteryStatus", 0);

        // The first reading becomes the anchor, so the first segment compares a point with itself.
        if (lastPoint == null) {
            lastPoint = new LatLng(currentLat, currentLng);
            previousPoint = lastPoint;
        } else {
            previousPoint = lastPoint;
        }
        currentPoint = new LatLng(currentLat, currentLng);

        // Get distance from LatLng
        segmentDistance = DistanceCalculator.calculateDistance(
                previousPoint.latitude, previousPoint.longitude, currentPoint.latitude, currentPoint.longitude);

        // Only steps inside this band are billed; steps below WAIT_STEP_KM count as waiting, steps
        // at or over MAX_STEP_KM move the anchor without billing, and a step matching none keeps
        // the anchor.
        if (segmentDistance > TimeUtil.MIN_STEP_KM && segmentDistance < TimeUtil.MAX_STEP_KM) {

            totalKm += segmentDistance;

            // Example: 1.48 plus a 0.04 step gives 1.52, which rounds to 2 while lastKmRounded is
            // 1, so totalKm becomes 1.54 and lastKmRounded 2.
            if (Math.round(totalKm) != lastKmRounded) {
                totalKm += 0.02;
                lastKmRounded = Math.round(totalKm);
            }
            lastPoint = currentPoint;
        } else if (segmentDistance < TimeUtil.WAIT_STEP_KM) {

            // Waiting advances one minute every 12 stationary ticks (60 seconds).
            waitCounter++;
            if (waitCounter == 12) {
                waitMinutes++;
                waitCounter = 0;
                updateWaitingTime();
            }
            previousPoint = lastPoint;

        } else if (segmentDistance >= TimeUtil.MAX_STEP_KM) {
            lastPoint = currentPoint;
        }

        // The hour is taken from the device clock. 05:59 gives 5 and uses the night rate; 06:00
        // gives 6 and uses the day rate; 23:00 to 23:59 also count as night.
        int currentHour = Integer.parseInt(new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date()).substring(0, 2));
        if (currentHour == 23 || currentHour < 6) {
            perKmRate = nightAddtFare;
        } else {
            perKmRate = dayAddtFare;
        }

        waitingFare = waitMinutes * waitFare;

        // startFare already carries the per-minute charges from updateDuration. Example: startFare
        // 100, minKm 2, perKmRate 50, totalKm 3.5 and waitingFare 20 give 100 + 75 + 20 = 195.
        if (totalKm < minKm) {
            totalFare = startFare + waitingFare;
        } else {
            pendingFare += ((totalKm - minKm) * perKmRate);
            totalFare = pendingFare + waitingFare + startFare;
            pendingFare = 0.0;
        }

        // Calculate distance between (prev LatLng) vs (curr LatLng)
        rawDistance = DistanceCalculator.calculateDistance(prevLat, prevLng, currentLat, currentLng);

        // Calculate speed (the 5 s interval expressed in hours)
        speed = rawDistance / 0.001388888888888889;
        // Calculate bearing
        bearing = BearingCalculator.calculateBearing(prevLat, prevLng, currentLat, currentLng);
        // Format String
        meterFareStr = "Rs " + perKmRate + "/km";
        // ##.## keeps at most two decimals and drops trailing zeros, so 195.50 shows as Rs.195.5.
        totalFareStr = "Rs." + new DecimalFormat("##.##").format(totalFare);
        totalKmStr = new DecimalFormat("##.##").format(totalKm);
        // Put in tariff prefs
        tariffEditor.putString("MeterFare", meterFareStr);
        tariffEditor.putLong("TotalFare", Double.doubleToLongBits(totalFare));
        tariffEditor.putString("TotalFareStr", totalFareStr);
        tariffEditor.putLong("TotalRideFareStr", Double.doubleToLongBits(rideFareTotal));
        tariffEditor.putString("TotalKmStr", totalKmStr);
        tariffEditor.putLong("TotalKm", Double.doubleToLongBits(totalKm));
        tariffEditor.putLong("TotalWaitFare", Double.doubleToLongBits(waitingFare));
        // commit writes synchronously, so the values are stored before the activity's next poll.
        tariffEditor.commit();
        if (sendCounter == 1) {
            currentDate = DateTimeUtil.getDateString();
            currentTime = DateTimeUtil.getTimeString();
            uploader.sendLocation(
                    getApplicationContext(), tripId, deviceImei, currentLat, currentLng, currentDate, currentTime, speed, bearing, batteryStatus, companyId);
            sendCounter = 0;
        } else {
            sendCounter++;
        }
    }

    /**
     * Formats the waiting minutes as hh:mm with zero padding; hours are not capped at two digits.
     */
    private void updateWaitingTime() {
        // Example: 125 minutes give 02:05; 605 minutes give 10:05.
        waitHours = waitMinutes / 60;
        waitMinuteRemainder = waitMinutes % 60;
        if (waitHours < 10) {
            waitHourStr = "0" + waitHours;
        } else {
            waitHourStr = String.valueOf(waitHours);
        }
        if (waitMinuteRemainder < 10) {
            waitMinStr = "0" + waitMinuteRemainder;
        } else {
            waitMinStr = String.valueOf(waitMinuteRemainder);
        }
        String result = waitHourStr + ":" + waitMinStr;
        tariffEditor.putString("WaitingTime", result);
        tariffEditor.commit();
    }

    // Update duration and add the per-minute ride fare
    void updateDuration() {
        // Runs just before updateTrip on each tick; 12 calls make one minute.
        durationCounter++;
        if (durationCounter == 12) {
            minutesElapsed++;
            durationCounter = 0;
            durationStr = MinutesFormatter.formatMinutes(minutesElapsed);
            // Folding the minute charge into startFare makes both fare branches include it;
            // rideFareTotal keeps the sum on its own.
            startFare += rideFare;
            rideFareTotal += rideFare;
        }
        tariffEditor.putString("Duration", durationStr);
        tariffEditor.commit();
    }

    @Override
    public IBinder onBind(Intent intent) {        //Mandatory method. Don't Remove.
        // With no binder the service can only be started, as the activity does.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // SharedPreferences
        gpsPrefs = getSharedPreferences("GPSPref", MODE_PRIVATE);
        tariffPrefs = getSharedPreferences("TariffPref", MODE_PRIVATE);
        loginPrefs = getSharedPreferences("LoginPref", MODE_PRIVATE);
        companyId = loginPrefs.getString("CompanyID", "");
        tariffEditor = tariffPrefs.edit();

        // The tariff is read once, from values the activity commits before calling startService.
        dayAddtFare = Double.longBitsToDouble(tariffPrefs.getLong("DayAddtFare", 0));
        nightAddtFare = Double.longBitsToDouble(tariffPrefs.getLong("NightAddtFare", 0));
        waitFare = Double.longBitsToDouble(tariffPrefs.getLong("WaitFare", 0));
        minKm = Double.longBitsToDouble(tariffPrefs.getLong("MinKm", 0));
        startFare = Double.longBitsToDouble(tariffPrefs.getLong("StartFare", 0));
        rideFare = Double.longBitsToDouble(tariffPrefs.getLong("RideFare", 0));

        tripId = tariffPrefs.getLong("RunningTripID", 0);

        deviceImei = gpsPrefs.getString("DeviceImeiNo", "");
        currentLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
        currentLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));

        uploader = new TripAlertSender();

        // An immediate update puts fare strings in the preferences before the first tick.
        updateTrip();

        durationStr = "00:00";

        handler = new Handler();
        updateTask = new ServiceTicker(this);
        handler.postDelayed(updateTask, 5000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(updateTask);
        // clear removes every key in the tariff preferences, including the saved tariff.
        tariffEditor.clear();
        tariffEditor.commit();
    }
}
