/*
 * One 5-second tick of the meter service: update fare and distance, then duration, then schedule
 * the next tick on the same handler.
 */
package com.braravel.taximeter.osupdown;

class DistanceTickTask implements Runnable{

	private final OSDistanceCalcService service;
	DistanceTickTask(OSDistanceCalcService service){
		this.service=service;
	}

	@Override
	public void run() {
		service.updateFare();
		service.updateDuration();
		service.handler.postDelayed(service.tickTask, 5000);
	}

}
