/*
 * Starts a trip search on the given TripHistoryActivity each time the attached view is clicked.
 */
package com.braravel.taximeter.dialog;

import android.view.View;

class HistoryClickListener implements android.view.View.OnClickListener {

	final TripHistoryActivity history;

	HistoryClickListener(TripHistoryActivity history) {
		this.history = history;
	}

	@Override
	public void onClick(View view) {
		history.searchTrips();
	}

}
