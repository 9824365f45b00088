/*
 * Calls sendLocation on the history activity, then posts itself again to that activity's handler,
 * repeating every 5 s until its callbacks are removed.
 */
package com.braravel.taximeter.dialog;

class HistoryRefreshRunnable implements Runnable {

	final TripHistoryActivity history;

	HistoryRefreshRunnable(TripHistoryActivity history) {
		super();
		this.history = history;
	}

	@Override
	public void run() {

		history.sendLocation();

		history.handler.postDelayed(HistoryRefreshRunnable.this, 5000);

	}
}
