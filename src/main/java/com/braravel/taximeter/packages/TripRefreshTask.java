/*
 * Refreshes the trip screen every five seconds on its handler. It stamps the current date and
 * time, reloads the stored trip state and sends any failure as an error log. It always reposts
 * itself, so one failure does not end the refreshing.
 */
package com.braravel.taximeter.packages;

import com.braravel.taximeter.util.DateTimeUtil;

class TripRefreshTask implements Runnable
{
	final PackageTariffActivity activity;

	TripRefreshTask(PackageTariffActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.dateStamp = DateTimeUtil.getDateString();
		activity.timeStamp = DateTimeUtil.getTimeString();
		try
		{
			activity.loadTripState();
		} catch (Exception e)
		{
			activity.errorMessage = e.getMessage();
			activity.className = PackageTariffActivity.class.getSimpleName();
			activity.panicSender.sendErrorLog(activity.getApplicationContext(), activity.imeiNo, activity.dateStamp, activity.timeStamp,
					activity.className, activity.errorMessage);
		}
		activity.handler.postDelayed(this, 5000);
	}
}
