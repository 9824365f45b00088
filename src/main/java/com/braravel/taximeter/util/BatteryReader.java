/*
 * Reads the current battery level from the sticky ACTION_BATTERY_CHANGED broadcast.
 */
package com.braravel.taximeter.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryReader {

	Context context;
	int batteryLevel;

	public BatteryReader(Context context) {

		this.context = context;

	}

	public int getBatteryLevel() {

		IntentFilter batteryIntentFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		// A null receiver returns the last sticky intent without subscribing. If that is null, the
		// previous batteryLevel (0 at first) is returned. The value is raw EXTRA_LEVEL, not scaled
		// by EXTRA_SCALE.
		Intent batteryStatus = context
				.registerReceiver(null, batteryIntentFilter);
		if (batteryStatus != null) {
			batteryLevel = batteryStatus.getIntExtra(
					BatteryManager.EXTRA_LEVEL, 0);
		}
		return batteryLevel;
	}
}
