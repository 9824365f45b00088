package com.braravel.qsonlinemeter;

/**
 * Repeating task that reads location and battery level at regular intervals.
 *
 * Runs every 5 seconds. Saves the latest network and GPS coordinates,
 * and updates the battery status in SharedPreferences.
 *
 */
class LocSaveTask implements Runnable {

    final LocSaveService locService;

    LocSaveTask(LocSaveService service) {
        locService = service;
    }

    @Override
    public void run() {
        // The battery level is written on every run.
        locService.batteryLevel = locService.batteryReader.getBatteryLevel();
        locService.gpsEditor.putInt("BatteryStatus", locService.batteryLevel);

        // The network and GPS keys are written only when a fix exists, so readers keep the last
        // known values rather than zeros.
        if (locService.locationService.isLocationReady()) {
            locService.netLatitude = locService.locationService.getLatitude();
            locService.netLongitude = locService.locationService.getLongitude();
            locService.gpsEditor.putLong("NetLat", Double.doubleToLongBits(locService.netLatitude));
            locService.gpsEditor.putLong("NetLng", Double.doubleToLongBits(locService.netLongitude));
        }

        if (locService.gpsService.isLocationAvailable()) {
            locService.gpsLatitude = locService.gpsService.getLatitude();
            locService.gpsLongitude = locService.gpsService.getLongitude();
            locService.gpsEditor.putLong("GPSLat", Double.doubleToLongBits(locService.gpsLatitude));
            locService.gpsEditor.putLong("GPSLng", Double.doubleToLongBits(locService.gpsLongitude));
        }

        // All keys are written together in one commit.
        locService.gpsEditor.commit();
        locService.handler.postDelayed(locService.saveTask, 5000);
    }
}
