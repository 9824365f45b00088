package com.braravel.taximeter.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravel.qsonlinemeter.R;
import com.braravel.taximeter.dialog.BalanceHistoryActivity;

import java.util.List;

/**
 * List adapter for balance history. The amounts list sets the row count, and dates and types are
 * read at the same position, so each needs at least as many entries. A row shows the amount as a
 * red deduction when its type is "S" and as a green recharge otherwise, followed by the date.
 */
public class BalanceHistoryAdapter extends BaseAdapter {

	BalanceHistoryActivity activity;
	Context context;
	List amounts, dates, types;
	/**
	 * These hold the views of the most recently inflated row, not of the row currently being
	 * bound.
	 */
	LinearLayout container;
	View lineView;

	public BalanceHistoryAdapter(BalanceHistoryActivity balanceHistory, List amount, List date, List type) {
		activity = balanceHistory;
		context = activity.getApplicationContext();
		amounts = amount;
		dates = date;
		types = type;
	}

	@Override
	public int getCount() {
		return amounts.size();
	}

	@Override
	public Object getItem(int position) {
		return amounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows are told apart only by position.
		return 0;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		BalanceHistoryHolder viewHolder;
		final LayoutInflater inflater;
		// Only new rows are inflated and have their text views cached in a holder. A recycled view
		// reuses the holder stored in its tag.
		if (view == null) {
			viewHolder = new BalanceHistoryHolder(this);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.balance_history_adapter, parent, false);
			viewHolder.amountView = (TextView) view.findViewById(R.id.text1);
			viewHolder.dateView = (TextView) view.findViewById(R.id.text2);
			lineView = view.findViewById(R.id.line);
			container = (LinearLayout) view.findViewById(R.id.linear);
			view.setTag(viewHolder);
		} else
			viewHolder = (BalanceHistoryHolder) view.getTag();
		if (amounts.size() > 0) {
			// Any type value other than "S" is shown as a recharge.
			if (types.get(pos).equals("S")) {
				// Html.fromHtml turns the font tag into colour spans, e.g. amount 150 with type
				// "S" reads "Deducted Amount : Rs. 150" in red.
				viewHolder.amountView.setText(Html.fromHtml("<font color='#E93F3F'>Deducted Amount : Rs. "
						+ amounts.get(pos) + "</font>"));
				viewHolder.dateView.setText((String) dates.get(pos));
			} else {
				viewHolder.amountView
				.setText(Html.fromHtml("<font color='#407D31'>Recharged Amount : Rs. "+ amounts.get(pos) + "</font>"));
				viewHolder.dateView.setText((String) dates.get(pos));
			}
		} else {
			container.setBackgroundColor(Color.WHITE);
			lineView.setVisibility(View.GONE);
		}
		// The last row hides its divider line; the line is looked up on this row, which may be
		// recycled, so other rows show it again.
		view.findViewById(R.id.line).setVisibility(amounts.size() == pos + 1 ? View.GONE : View.VISIBLE);
		return view;
	}
}
