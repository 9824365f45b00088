/*
 * Monitors the GPS provider on behalf of a LocSaveService. fetchLocation writes IsGPSEnabled to
 * the "GPSPref" preferences. When GPS is off, it shows a system-level settings alert, but only
 * while the LocDialogStatus flag in "GPSAlert" is unset. When GPS is on, it registers
 * GpsLocationListener and GpsStatusListener and caches the last known GPS fix. getLatitude and
 * getLongitude read that cached fix, so they reflect only the most recent fetchLocation call.
 * GpsStatusListener writes through this class's alertPrefsEditor, so both share the "GPSAlert"
 * preferences.
 */
package com.braravel.taximeter.helpers;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.view.WindowManager;

import com.braravel.qsonlinemeter.LocSaveService;

public class GpsService extends Service {
	/**
	 * Package-visible so the listener classes can start activities and show toasts with it.
	 */
	final Context context;
	protected LocationManager locationManager;
	boolean gpsEnabled = false;
	boolean locationAvailable = false;
	double longitude = 0.0;
	double latitude = 0.0;
	LocationListener locationListener = new GpsLocationListener(this);
	public GpsStatus.Listener gpsStatusListener = new GpsStatusListener(this);	
	private AlertDialog.Builder dialogBuilder;	
	private AlertDialog gpsAlert;
	private SharedPreferences alertPrefs;
	SharedPreferences.Editor alertPrefsEditor;	
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;	
	private Location lastLocation;
	
	public GpsService(LocSaveService context, AlertDialog.Builder dialogBuilder) {
		this.context = context;
		this.dialogBuilder = dialogBuilder;
		alertPrefs = this.context.getSharedPreferences("GPSAlert",MODE_PRIVATE);
		alertPrefsEditor = alertPrefs.edit();

		prefs = this.context.getSharedPreferences("GPSPref", MODE_PRIVATE);
		prefsEditor = prefs.edit();
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * The shown flag is committed before the dialog is built, so the alert is not offered again
	 * even if creating or showing it fails. TYPE_SYSTEM_ALERT lets the dialog appear from a
	 * service with no activity window. If that window type is refused, the exception is caught and
	 * only printed.
	 */
	private void showLocationAlert(String message){
		alertPrefsEditor.putBoolean("LocDialogStatus", true);
		alertPrefsEditor.commit();
		dialogBuilder.setTitle("Location settings");
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton("Go to Settings",new GpsSettingsClickListener(this));			
		
		try {
			gpsAlert = dialogBuilder.create();
			gpsAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			if(!gpsAlert.isShowing())
				gpsAlert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns lastLocation. It keeps its previous value (null at first) when GPS is off or an
	 * exception occurs. While GPS is on, every call registers the listeners again, asking for
	 * updates every 3000 ms or 10 m.
	 */
	public Location fetchLocation() {
		try {
			locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!gpsEnabled) {
				locationAvailable = false;										
				boolean isShow = alertPrefs.getBoolean("LocDialogStatus", false);				
				prefsEditor.putBoolean("IsGPSEnabled", false);
				prefsEditor.commit();
				if(!isShow){
					showLocationAlert("Location settings is not enabled. Do you want to enable location?");
				}												
			}else{							
				locationAvailable = true;								
				prefsEditor.putBoolean("IsGPSEnabled", true);
				prefsEditor.commit();
				
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,3000, 10, locationListener);				
				locationManager.addGpsStatusListener(gpsStatusListener);												
				if (locationManager != null) {
					lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);					
				}	
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lastLocation;
	}
	
	/**
	 * Does nothing if fetchLocation has never obtained the LocationManager.
	 */
	public void stopLocationUpdates(){		
		if(locationManager != null){
			locationManager.removeGpsStatusListener(gpsStatusListener);
			locationManager.removeUpdates(locationListener);
		}
	}
		
	/**
	 * Returns 0.0 until a fix has been cached. After that, the last cached value is kept even when
	 * lastLocation becomes null.
	 */
	public double getLatitude(){		
		if(lastLocation!=null){
			latitude = lastLocation.getLatitude();
		}
		return latitude;
	}
	
	public double getLongitude(){
		if(lastLocation!=null){
			longitude = lastLocation.getLongitude();
		}		
		return longitude;
	}	
	
	/**
	 * Calls fetchLocation for its side effects (preference writes, listener registration, a
	 * possible alert). The result only tells whether GPS was enabled, not whether a fix exists.
	 */
	public boolean isLocationAvailable (){
		fetchLocation();	
		return locationAvailable;
	}		
}
