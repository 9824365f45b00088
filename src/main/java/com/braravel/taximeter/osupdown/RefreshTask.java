/*
 * Runs every 5 seconds on the activity's uiHandler: it stamps the current date and time into the
 * activity and reloads the trip figures. On any exception it sends an error log with the message
 * and the activity's class name. It reposts itself whether or not the reload failed.
 */
package com.braravel.taximeter.osupdown;

import com.braravel.taximeter.util.DateTimeUtil;

class RefreshTask implements Runnable{

	private final OSUpDownActivity activity;
	RefreshTask(OSUpDownActivity activity){
		this.activity=activity;
	}

	@Override
	public void run() {
		activity.tripDate=DateTimeUtil.getDateString();
		activity.tripTime=DateTimeUtil.getTimeString();
		try{
			activity.loadTripData();
		}catch(Exception e){
			activity.errorMessage=e.getMessage();
			activity.errorSource= OSUpDownActivity.class.getSimpleName();
			activity.alertSender.sendErrorLog(activity.getApplicationContext(),
					activity.deviceImei,
					activity.tripDate,
					activity.tripTime,
					activity.errorSource,
					activity.errorMessage);
		}
		activity.uiHandler.postDelayed(this, 5000);
	}

}
