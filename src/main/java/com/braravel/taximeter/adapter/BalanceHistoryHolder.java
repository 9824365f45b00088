/*
 * Caches a balance row's amount and date views for BalanceHistoryAdapter's view recycling.
 */
package com.braravel.taximeter.adapter;

import android.widget.TextView;

class BalanceHistoryHolder {
	final BalanceHistoryAdapter owner;
	TextView amountView, dateView;

	BalanceHistoryHolder(BalanceHistoryAdapter owner) {
		this.owner = owner;
	}
}
