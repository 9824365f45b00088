/*
 * Drives the service's five-second loop. The minute is counted before the trip update, so the fare
 * includes it; then it reposts itself.
 */
package com.braravel.taximeter.meter;

class ServiceTicker implements Runnable {
    final MeterDistanceCalcService service;
    ServiceTicker(MeterDistanceCalcService service) { this.service = service; }

    @Override
    public void run() {
        service.updateDuration();
        service.updateTrip();
        service.handler.postDelayed(service.updateTask, 5000);
    }
}
