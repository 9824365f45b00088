/*
 * Shows a title-less yes/no dialog asking whether to accept a booking. setup must be called before
 * the user taps a button, because onClick reads the home activity and listener it stores. Either
 * answer queues the home activity's pollTask on its handler five seconds later and closes the
 * dialog. Only yes also passes the stored args and position to listener.acceptBooking.
 */
package com.braravel.taximeter.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravel.qsonlinemeter.HomeActivity;
import com.braravel.qsonlinemeter.R;
import com.braravel.taximeter.adapter.BookingCallback;

public class AcceptBookingDialog extends android.support.v4.app.DialogFragment
		implements
			View.OnClickListener {
	BookingCallback listener;
	Bundle args;
	int position;
	TextView messageView;
	TextView yesView;
	TextView noView;
	LinearLayout reasonLayout;
	View view;
	HomeActivity home;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.alert_dialog, container, false);
		// The title bar is dropped here because the request has to come before the dialog's
		// content is set, and DialogFragment sets that content after onCreateView returns.
		this.getDialog().requestWindowFeature(
				android.view.Window.FEATURE_NO_TITLE);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		messageView = (TextView) view.findViewById(R.id.tv_msg);
		yesView = (TextView) view.findViewById(R.id.tv_yes);
		noView = (TextView) view.findViewById(R.id.tv_no);
		reasonLayout = (LinearLayout) view.findViewById(R.id.reason);
		// The layout's reason area is hidden so only the question and the two choices show.
		reasonLayout.setVisibility(View.GONE);
		messageView.setText("Accept this booking?");
		yesView.setOnClickListener(this);
		noView.setOnClickListener(this);
	}

	public void setup(HomeActivity home, BookingCallback listener,
			Bundle args, int position) {
		this.listener = listener;
		this.args = args;
		this.position = position;
		this.home = home;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.tv_yes :
				// The poll is queued before the callback runs, so it is scheduled even if
				// acceptBooking throws.
				home.handler.postDelayed(home.pollTask, 5000L);
				listener.acceptBooking(args, position);
				getDialog().dismiss();
				break;

			case R.id.tv_no :
				home.handler.postDelayed(home.pollTask, 5000L);
				getDialog().dismiss();
				break;
		}
	}
}
