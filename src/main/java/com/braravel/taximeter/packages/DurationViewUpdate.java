/*
 * Runs on the UI thread through View.post and shows the duration text that the timer task last
 * formatted.
 */
package com.braravel.taximeter.packages;

class DurationViewUpdate implements Runnable
{
	final DurationTimerTask task;

	DurationViewUpdate(DurationTimerTask task)
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		this.task.activity.durationView.setText(String.valueOf(this.task.activity.durationText));
	}
}
