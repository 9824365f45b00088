/*
 * Closes the NotifyDialogActivity it was built with when the view it is attached to is clicked.
 */
package com.braravel.taximeter.dialog;

import android.view.View;

class FinishClickListener implements android.view.View.OnClickListener {

	final NotifyDialogActivity dialog;

	FinishClickListener(NotifyDialogActivity dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {

		dialog.finish();
	}

}
