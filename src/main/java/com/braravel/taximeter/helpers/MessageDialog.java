/*
 * Shows a message through a caller-supplied builder as a non-cancellable dialog whose single OK
 * button just closes it.
 */
package com.braravel.taximeter.helpers;

import android.app.AlertDialog;

public class MessageDialog {

    public void showMessage(AlertDialog.Builder prompt, String message){				
		prompt.setMessage(message);												
		prompt.setCancelable(false);
		prompt.setNeutralButton("OK", null);				
		prompt.show();		
	}
}
