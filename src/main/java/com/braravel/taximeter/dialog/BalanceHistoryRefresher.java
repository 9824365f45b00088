/*
 * Calls sendLocation, then re-posts itself on the activity's handler every five seconds until
 * removed.
 */
package com.braravel.taximeter.dialog;

class BalanceHistoryRefresher implements Runnable {
	final BalanceHistoryActivity activity;

	BalanceHistoryRefresher(BalanceHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.sendLocation();
		activity.handler.postDelayed(this, 5000L);
	}
}
