/*
 * Builds trip history rows, inflating a new booked_history_adapter view on every call and ignoring
 * any view passed in for reuse. Each row shows title, duration, date, distance and fare with unit
 * labels, and the last row hides its divider line.
 */
package com.braravel.taximeter.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravel.qsonlinemeter.R;
import com.braravel.taximeter.dialog.TripHistoryActivity;

import java.util.List;

/**
 * Trip history rows. titles, fares, distancesList, durations and dates are read at the same
 * position, so each needs at least as many entries as titles, which sets the count.
 */
public class TripHistoryAdapter extends BaseAdapter {
	TripHistoryActivity activity;
	List titles, fares, bookingIds, durations, distancesList, dates;
	/**
	 * These fields are shared across rows and point at the most recently inflated row; each
	 * getView call overwrites them.
	 */
	TextView titleView, fareView, extraView, durationView, distanceView, dateView;
	View lineView;
	LinearLayout container;

	public TripHistoryAdapter(TripHistoryActivity tripHistory, List title, List fare,
			List distance, List duration, List bookingId, List date) {
		this.activity = tripHistory;
		this.titles = title;
		this.fares = fare;
		this.distancesList = distance;
		this.durations = duration;
		this.bookingIds = bookingId;
		this.dates = date;
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0 and getItem returns null, so rows are addressed only by position.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.booked_history_adapter, parent, false);
		titleView = (TextView) view.findViewById(R.id.text1);
		durationView = (TextView) view.findViewById(R.id.text2);
		dateView = (TextView) view.findViewById(R.id.text3);
		distanceView = (TextView) view.findViewById(R.id.text4);
		fareView = (TextView) view.findViewById(R.id.text5);
		lineView = view.findViewById(R.id.line);
		container = (LinearLayout) view.findViewById(R.id.linear);
		if (titles.size() > 0) {
			titleView.setText((String) titles.get(position));
			// The suffixes are added to each value as it stands, e.g. duration "01:30", distance
			// 12.5 and fare 300 show as "01:30 (hh:mm)", "12.5 Kms" and "Rs.300".
			durationView.setText(durations.get(position)+" (hh:mm)");
			dateView.setText((String) dates.get(position));
			distanceView.setText(distancesList.get(position)+" Kms");
			fareView.setText("Rs."+fares.get(position));
		} else {
			container.setBackgroundColor(Color.WHITE);
			titleView.setText((String) titles.get(position));
			titleView.setTextColor(Color.BLACK);
			durationView.setVisibility(View.GONE);
			dateView.setVisibility(View.GONE);
			distanceView.setVisibility(View.GONE);
			fareView.setVisibility(View.GONE);
			extraView.setVisibility(View.GONE);
			lineView.setVisibility(View.GONE);
		}
		// With three titles, rows 0 and 1 keep their divider and row 2 hides it. Each row is
		// freshly inflated, so no hidden line carries over to another row.
		if (titles.size() == position + 1) {
			lineView.setVisibility(View.GONE);
		}
		return view;
	}
}
