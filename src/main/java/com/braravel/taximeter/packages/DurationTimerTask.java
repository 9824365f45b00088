/*
 * Advances the trip screen's elapsed-seconds count once a second on a Timer thread, stores it
 * under TravelledHourinSec for the fare service, and posts the formatted text to the UI thread.
 */
package com.braravel.taximeter.packages;

import java.util.TimerTask;

class DurationTimerTask extends TimerTask
{
	final PackageTariffActivity activity;

	DurationTimerTask(PackageTariffActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.durationSec += 1;
		activity.durationText = activity.durationFormatter.formatHms(this.activity.durationSec);

		activity.tariffEditor.putLong("TravelledHourinSec", activity.durationSec);
		activity.tariffEditor.commit();

		activity.durationView.post(new DurationViewUpdate(this));
	}

}
