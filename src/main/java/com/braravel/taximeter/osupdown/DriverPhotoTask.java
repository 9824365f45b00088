/*
 * Puts the already decoded driver bitmap into the photo view; posted so it runs on the UI thread.
 */
package com.braravel.taximeter.osupdown;

class DriverPhotoTask implements Runnable{

	private final OSUpDownActivity activity;
	DriverPhotoTask(OSUpDownActivity activity){
		this.activity=activity;
	}

	@Override
	public void run() {
		activity.driverPhoto.setImageBitmap(activity.driverBitmap);
	}

}
