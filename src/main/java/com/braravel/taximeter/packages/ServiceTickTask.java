/*
 * Drives the service's five-second loop: recomputes distance and fare, then schedules itself again
 * on the service's handler.
 */
package com.braravel.taximeter.packages;

class ServiceTickTask implements Runnable
{
	final PackageDistanceCalcService service;

	ServiceTickTask(PackageDistanceCalcService service)
	{
		this.service = service;
	}

	@Override
	public void run()
	{
		service.updateFare();
		service.handler.postDelayed(service.tickTask, 5000);
	}
}
