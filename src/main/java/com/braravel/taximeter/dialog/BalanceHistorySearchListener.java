/*
 * Tapping search runs the activity's searchHistory again with whatever the two date fields
 * currently hold.
 */
package com.braravel.taximeter.dialog;

import android.view.View;

class BalanceHistorySearchListener implements View.OnClickListener {
	final BalanceHistoryActivity activity;

	BalanceHistorySearchListener(BalanceHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.searchHistory();
	}
}
