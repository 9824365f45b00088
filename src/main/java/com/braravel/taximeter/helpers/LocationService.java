/*
 * Reads positions from both the GPS and network providers and keeps the newer one. fetchLocation
 * notes which providers are enabled, shows a one-time settings prompt when neither is, registers
 * this object for updates from each enabled provider, and caches each provider's last known fix.
 * It then picks bestLocation by fix time. The LocationListener callbacks are empty, so positions
 * change only when fetchLocation runs again; getLatitude and getLongitude read bestLocation. The
 * prompt's buttons use LocationSettingsClickListener and CancelClickListener.
 */
package com.braravel.taximeter.helpers;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.braravel.selfbooking.SelfBooking;

public class LocationService extends Service implements LocationListener {	
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    protected LocationManager locationManager;
    final Context context;
    
    /**
     * The "GPSPref" file is shared with GpsService; this class uses its IsPopUpShow key.
     */
    SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	
    /**
     * These cached fixes are never cleared. A provider that is later switched off still has its
     * old fix considered when bestLocation is chosen.
     */
    Location lastGpsLocation, lastNetworkLocation, bestLocation;
    double latitude, longitude;
    long gpsTime, networkTime;
    public boolean providerEnabled = false;        
    
    public LocationService(Context context) {
        this.context = context;        
		prefs = this.context.getSharedPreferences("GPSPref", MODE_PRIVATE);
	    prefsEditor = prefs.edit();
    } 
    public LocationService(SelfBooking context) {
        this.context = context;        
		prefs = this.context.getSharedPreferences("GPSPref", MODE_PRIVATE);
	    prefsEditor = prefs.edit();
    }
    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }
    
    @Override
    public void onLocationChanged(Location location) {}
    @Override
    public void onProviderDisabled(String provider) {}
    @Override
    public void onProviderEnabled(String provider) {}
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
        
    public Location fetchLocation() {
    	try {
	    	locationManager = (LocationManager) context
	                        .getSystemService(LOCATION_SERVICE);
	    	// Reset on every call, so it reflects only this call's provider check. It stays false
	    	// if an exception occurs before the check.
	    	providerEnabled = false;
	    	gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	        
	        if (!gpsEnabled && !networkEnabled) {	        							
				boolean isShow = prefs.getBoolean("IsPopUpShow", false);								
				if(!isShow){
					showLocationAlert("Location settings not enabled. Do you want to enable to get accurate location?");					
				}							
			} 
	        if (gpsEnabled) { 
	        	providerEnabled = true;
	        	if(gpsEnabled) {            
	        		// Asks for updates every 3000 ms or 100 m. Because onLocationChanged is empty,
	        		// these updates do not refresh the cached fixes.
	        		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 100, this); 
					if (locationManager != null) { 
	            	lastGpsLocation = locationManager
	                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
		            if (lastGpsLocation != null) { 
		            	latitude = lastGpsLocation.getLatitude(); 
		            	longitude = lastGpsLocation.getLongitude(); 
		            	gpsTime = lastGpsLocation.getTime(); 
		            } 
	        		}   
	            } 
	            
	        } 
	        if (networkEnabled) { 
	        	providerEnabled = true;
	            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 100, this);
	            if (locationManager != null) { 
	            	lastNetworkLocation = locationManager
	                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	            	if (lastNetworkLocation != null) { 
	            		// When both providers have a fix, the network values overwrite the GPS
	            		// ones here. The getters use bestLocation instead whenever it is set.
	            		latitude = lastNetworkLocation.getLatitude(); 
	            		longitude = lastNetworkLocation.getLongitude();
	            		networkTime = lastNetworkLocation.getTime();
	            	}
	            }
	        }
    	} catch (Exception e) {
			e.printStackTrace();						
		}
	    // With both fixes present, the later getTime wins and a tie goes to the network fix. For
	    // example, GPS at 1000 ms and network at 1000 ms gives the network fix. With neither
	    // present, bestLocation keeps its previous value, which is null at first.
	    if (lastGpsLocation != null && lastNetworkLocation != null){
	    	if (gpsTime > networkTime)
	    		bestLocation = lastGpsLocation;
	    	else bestLocation = lastNetworkLocation;	       
	    }else if (lastGpsLocation != null && lastNetworkLocation == null)
			bestLocation = lastGpsLocation;	    	
		else if (lastGpsLocation == null && lastNetworkLocation != null)
			bestLocation = lastNetworkLocation;	 				
        prefsEditor.commit();
	    return bestLocation;
    } 

    /**
     * IsPopUpShow is committed before the dialog appears and no method here clears it, so the
     * prompt is offered once for the life of those preferences. The context must be able to host a
     * dialog window, such as an Activity.
     */
    public void showLocationAlert(String message){
		prefsEditor.putBoolean("IsPopUpShow", true);
		prefsEditor.commit();
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);			
		alertDialog.setTitle("Location settings");										
		alertDialog.setMessage(message);					
		alertDialog.setPositiveButton("Settings",new LocationSettingsClickListener(this));		
		alertDialog.setNegativeButton("Cancel", new CancelClickListener(this));
		alertDialog.show();

	}	
    /**
     * Removes this listener from both providers in a single call.
     */
    public void stopLocationUpdates(){
	    if (locationManager != null) { 
	    	locationManager.removeUpdates(LocationService.this); 
	    }
    }

    public double getLatitude() { 
        if (bestLocation != null) { 
            latitude = bestLocation.getLatitude(); 
        } 
        return latitude; 
    } 

    public double getLongitude() { 
        if (bestLocation != null) { 
            longitude = bestLocation.getLongitude(); 
        } 
        return longitude; 
    }
    
    /**
     * Milliseconds since the epoch of the last cached GPS fix, or 0 if there is none yet.
     */
    public long getGpsTime(){
    	return gpsTime;
    }
    
    public long getNetworkTime(){
    	return networkTime;
    }
    
    public boolean isGpsEnabled(){
    	return gpsEnabled;
    }
    
    public boolean isNetworkEnabled(){
    	return networkEnabled;
    }
    
    /**
     * True when at least one provider is enabled, even if no fix has been obtained.
     */
    public boolean isLocationReady(){
    	fetchLocation();    	
    	return providerEnabled;
    }      
}
