/*
 * Runs as a started service. It creates GPS and network location helpers and a battery reader, and
 * opens the "GPSPref" editor. It then schedules LocSaveTask on a Handler 5000 ms after creation.
 * Fields such as the editor, helpers and coordinates are package-visible. onDestroy removes the
 * pending task and stops both helpers' location updates.
 */
package com.braravel.qsonlinemeter;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import com.braravel.taximeter.helpers.GpsService;
import com.braravel.taximeter.helpers.LocationService;
import com.braravel.taximeter.util.BatteryReader;

public class LocSaveService extends Service {
	GpsService gpsService;
	private SharedPreferences gpsPrefs;
	SharedPreferences.Editor gpsEditor;
	LocationService locationService;
	int batteryLevel;
    BatteryReader batteryReader;
	double netLatitude, netLongitude, gpsLatitude, gpsLongitude;
	Handler handler;
	private AlertDialog.Builder alertBuilder;
	Runnable saveTask;
	/**
	 * The handler is created here, so onDestroy depends on onCreate having reached this call.
	 */
	private void startSaving(){
		handler = new Handler();
        saveTask = new LocSaveTask(this);
   	    handler.postDelayed(saveTask, 5000);
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Started service only; binding is not supported.
		return null;
	}
    @Override
      public void onCreate() {
    	super.onCreate();    	
    	alertBuilder = new AlertDialog.Builder(this);
        // The alert builder is tied to this service's context.
        gpsService = new GpsService(this,alertBuilder);
      	locationService = new LocationService(this);
       	gpsPrefs = getSharedPreferences("GPSPref", MODE_PRIVATE);
    	gpsEditor = gpsPrefs.edit();
    	batteryReader=new BatteryReader(getApplicationContext());
    	startSaving();
    }
    @Override
    public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(saveTask);
    	locationService.stopLocationUpdates();
    	gpsService.stopLocationUpdates();
	}
}
