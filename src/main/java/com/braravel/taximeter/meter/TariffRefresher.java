/*
 * Runs the activity's five-second refresh: stamps the date and time, then reloads the display. Any
 * exception is sent as an error log, and the refresher reposts itself afterwards, so one failed
 * refresh does not stop the loop.
 */
package com.braravel.taximeter.meter;

import com.braravel.taximeter.util.DateTimeUtil;

class TariffRefresher implements Runnable {
    final MeterTariffActivity activity;
    TariffRefresher(MeterTariffActivity activity) { this.activity = activity; }

    @Override
    public void run() {
        activity.currentDate = DateTimeUtil.getDateString();
        activity.currentTime = DateTimeUtil.getTimeString();
        try {
            activity.refreshFare();
        } catch (Exception e) {
            activity.errorMessage = e.getMessage();
            activity.errorClass = MeterTariffActivity.class.getSimpleName();
            activity.uploader.sendErrorLog(
                    activity.getApplicationContext(), activity.deviceImei, activity.currentDate,
                    activity.currentTime, activity.errorClass, activity.errorMessage);
        }
        activity.handler.postDelayed(this, 5000);
    }
}
