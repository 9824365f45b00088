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
        // savedCount holds the battery level here despite its name. The level is written on every
        // run.
        locService.savedCount = locService.session.getBatteryLevel();
        locService.gpsEditor.putInt("BatteryStatus", locService.savedCount);

        // The network and GPS keys are written only when a fix exists, so readers keep the last
        // known values rather than zeros.
        if (locService.gpsMonitor.isLocationReady()) {
            locService.prevLatitude = locService.gpsMonitor.getLatitude();
            locService.prevLongitude = locService.gpsMonitor.getLongitude();
            locService.gpsEditor.putLong("NetLat", Double.doubleToLongBits(locService.prevLatitude));
            locService.gpsEditor.putLong("NetLng", Double.doubleToLongBits(locService.prevLongitude));
        }

        if (locService.locationSaver.isLocationAvailable()) {
            locService.latitude = locService.locationSaver.getLatitude();
            locService.longitude = locService.locationSaver.getLongitude();
            locService.gpsEditor.putLong("GPSLat", Double.doubleToLongBits(locService.latitude));
            locService.gpsEditor.putLong("GPSLng", Double.doubleToLongBits(locService.longitude));
        }

        // All keys are written together in one commit.
        locService.gpsEditor.commit();
        locService.handler.postDelayed(locService.saveTask, 5000);
    }
}
