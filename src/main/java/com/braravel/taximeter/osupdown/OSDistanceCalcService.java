/*
 * Background meter for an up-down trip: every 5 seconds it reads the latest GPS fix from GPSPref,
 * adds accepted movement to the distance, prices it at the per-km fare from TariffPref, and writes
 * fare, km and duration back to TariffPref for the activity to read. On every second update it
 * also sends the position, speed, bearing and battery level. All trip state lives in this
 * service's fields. The tick runs on a Handler created in onCreate, and onDestroy stops it and
 * clears TariffPref.
 */
package com.braravel.taximeter.osupdown;

import android.app.Service;
import android.content.Context;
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

public class OSDistanceCalcService extends Service {

	private SharedPreferences gpsPrefs,tariffPrefs,loginPrefs;
	private SharedPreferences.Editor tariffEditor;
	/**
	 * tickCounter counts 5-second ticks within the current minute; sendCounter alternates between
	 * 0 and 1 so that every second update sends the location.
	 */
	private int tickCounter,minuteCounter,sendCounter;
	private Double segmentDistance, totalKm, farePerKm, totalFare,prevLat,prevLng,gpsLat,gpsLng;
	/**
	 * lastPoint is the anchor the next segment is measured from; it moves only when a segment is
	 * accepted or is too long.
	 */
	private LatLng lastPoint,previousPoint,currentLocation;
	private String fareText,kmText,durationText;
	/**
	 * roundedKm holds Math.round(totalKm) as of the last 0.02 km step, so that step is added once
	 * for each change of the rounded value.
	 */
	private long tripId,roundedKm;
	Handler handler;
	Runnable tickTask;
	private TripAlertSender alertSender;
    private String companyId,deviceImei,tripDate,tripTime;
    private Double rawDistance,speed,heading;
    private int batteryStatus;

	public OSDistanceCalcService(){
		prevLat=0.0;
		prevLng=0.0;
		totalKm=0.0;
		roundedKm=0;
		tickCounter=0;
		minuteCounter=0;
		sendCounter=0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		gpsPrefs=getSharedPreferences("GPSPref", Context.MODE_PRIVATE);
		tariffPrefs=getSharedPreferences("TariffPref", Context.MODE_PRIVATE);
		loginPrefs=getSharedPreferences("LoginPref", Context.MODE_PRIVATE);
		companyId=loginPrefs.getString("CompanyID", "");
		tariffEditor=tariffPrefs.edit();
		deviceImei=gpsPrefs.getString("DeviceImeiNo", "");
		tripId=gpsPrefs.getLong("RunningTripID", 0);
		// The fare is stored as the raw bits of a double; a missing key reads as 0.0.
		farePerKm=Double.longBitsToDouble(tariffPrefs.getLong("OSUpDownFare", 0));
		alertSender=new TripAlertSender();
		durationText="00:00";

		// Seeding the fix here makes the first updateFare copy it into prevLat/prevLng, so the
		// first speed and bearing are measured over zero distance.
		gpsLat=Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
		gpsLng=Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));

		// The first update runs at once; it only raises sendCounter to 1, so the next update
		// sends.
		updateFare();

		handler=new Handler();
		tickTask=new DistanceTickTask(this);
		// Ticks start 5 seconds after creation and then reschedule themselves from
		// DistanceTickTask.
		handler.postDelayed(tickTask, 5000);
	}

	final void updateFare(){
		// Keeps the previous fix for speed and bearing before the new one is read.
		if (gpsLat != null){
			prevLat=gpsLat;
			prevLng=gpsLng;
		}
		gpsLat=Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
		gpsLng=Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));
		batteryStatus=gpsPrefs.getInt("BatteryStatus", 0);

		// On the first call the anchor is the current fix, so the first segment is 0 km.
		if(lastPoint == null){
			lastPoint = new LatLng(gpsLat, gpsLng);
			previousPoint = lastPoint;
		}else{
			previousPoint = lastPoint;
		}

		currentLocation = new LatLng(gpsLat,gpsLng);
		segmentDistance=DistanceCalculator.calculateDistance(
				previousPoint.latitude,
				previousPoint.longitude, 
				currentLocation.latitude, 
				currentLocation.longitude);

		// only movement between the two thresholds adds to the distance
		if (segmentDistance > TimeUtil.MIN_STEP_KM  && segmentDistance < TimeUtil.MAX_STEP_KM){
			totalKm+=segmentDistance;
			// Math.round flips at each .5: going from 0.48 to 0.53 km changes the rounded value
			// from 0 to 1, so 0.02 is added (0.55) and roundedKm becomes 1; the next step waits
			// for 1.5.
			if (Math.round(totalKm) != roundedKm){
				totalKm+=0.02;
				roundedKm=Math.round(totalKm);
			}
			lastPoint=currentLocation;
		}else if (segmentDistance < TimeUtil.MIN_STEP_KM){
			// Too small: the anchor stays, so slow drift adds up against it until a later fix
			// clears the minimum.
			lastPoint=previousPoint;
		}else if (segmentDistance >= TimeUtil.MAX_STEP_KM){
			// Too large: the jump is not counted, but the anchor moves, so the next segment starts
			// from the new fix.
			lastPoint=currentLocation;
		}

        // Speed and bearing use the raw previous fix, not the anchor, so rejected segments still
        // count here; e.g. 0.01 km in one tick gives 0.01 / (5/3600) = 7.2 km/h.
        rawDistance=DistanceCalculator.calculateDistance(
				prevLat, 
				prevLng, 
				gpsLat, 
				gpsLng);
        // distance of one 5-second tick converted to km/h
        speed=(rawDistance/0.001388888888888889);
        heading=BearingCalculator.calculateBearing(prevLat,prevLng, gpsLat, gpsLng);

		// Fare is distance times rate only; e.g. 10.5 km at 12 per km gives 126.
		totalFare=totalKm*farePerKm;

		// The pattern keeps at most two decimals and drops trailing zeros, so 126.0 is written as
		// "126".
		DecimalFormat decimalFormat=new DecimalFormat("##.##");
		fareText=decimalFormat.format(totalFare);
		kmText=decimalFormat.format(totalKm);

		tariffEditor.putLong("TotalFare", Double.doubleToLongBits(totalFare));
		tariffEditor.putLong("TotalKm", Double.doubleToLongBits(totalKm));
		tariffEditor.putString("TotalFareStr", fareText);
		tariffEditor.putString("TotalKmStr", kmText);
		// commit writes synchronously, so the activity's next read sees these values.
		tariffEditor.commit();

		// Sends on every second call, about every 10 seconds.
		if (sendCounter == 1) {
			tripDate=DateTimeUtil.getDateString();
			tripTime=DateTimeUtil.getTimeString();
			alertSender.sendLocation(getApplicationContext(),tripId,deviceImei, gpsLat, gpsLng, tripDate, tripTime,speed,heading,batteryStatus,companyId);
			sendCounter = 0;
		}else{
			sendCounter++;
		}
	}

	/**
	 * Called once per tick; the minute count goes up every 12th call (60 seconds), and "Duration"
	 * is rewritten every call even when it has not changed.
	 */
	final void updateDuration(){
		tickCounter++;
		// Duration counts whole minutes only; e.g. after 24 ticks minuteCounter is 2 and the text
		// comes from MinutesFormatter.formatMinutes(2).
		if (tickCounter ==12){
			minuteCounter++;
			tickCounter=0;
			durationText=MinutesFormatter.formatMinutes(minuteCounter);
		}
		tariffEditor.putString("Duration", durationText);
		tariffEditor.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The tick loop is stopped before clearing, so no later tick writes the values back.
		handler.removeCallbacks(tickTask);	
		// Clears all of TariffPref, including the per-km fare the activity stored.
		tariffEditor.clear();
		tariffEditor.commit();
	}

}
