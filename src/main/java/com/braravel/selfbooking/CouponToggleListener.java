package com.braravel.selfbooking;

import android.widget.CompoundButton;

import com.braravel.qsonlinemeter.R;

class CouponToggleListener implements CompoundButton.OnCheckedChangeListener {
	final SelfBooking booking;

	CouponToggleListener(SelfBooking booking) {
		this.booking = booking;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		booking.couponEnabled = isChecked;
		// Checked makes the field editable in capitals and empties it. Unchecked sets TYPE_NULL and
		// restores the coupon label. Both clear any error.
		if (isChecked) {
			booking.couponInput
					.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			booking.couponInput
					.setBackgroundResource(R.drawable.coupon_focus_active);
			booking.couponInput.setText("");
			booking.couponInput.setError(null);
		} else {
			booking.couponInput.setInputType(android.text.InputType.TYPE_NULL);
			booking.couponInput
					.setBackgroundResource(R.drawable.coupon_focus_lost);
			booking.couponInput.setText(R.string.coupon);
			booking.couponInput.setError(null);
		}
	}
}
