/*
 * Shows the text passed in the starting intent's NotifyMsg extra on a title-less, dialog-style
 * screen, and closes when OK is tapped.
 */
package com.braravel.taximeter.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.braravel.qsonlinemeter.R;

public class NotifyDialogActivity extends Activity {
	TextView okView;
	TextView messageView;
	String message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to come before setContentView, as Android requires.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setVisible(true);

		setContentView(R.layout.notify_dialog);

		Bundle extras = getIntent().getExtras();
		// getExtras returns null when the intent carries no extras, so callers must put NotifyMsg
		// on the intent.
		message = extras.getString("NotifyMsg");

		okView = (TextView) findViewById(R.id.tv_ok);

		messageView = (TextView) findViewById(R.id.tv_msg);

		messageView.setText(message);

		okView.setOnClickListener(new FinishClickListener(this));

	}

}
