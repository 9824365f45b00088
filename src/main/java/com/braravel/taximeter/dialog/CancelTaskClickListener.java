/*
 * Close-button handler for TaskProgressDialog. It cancels the dialog's AsyncTask, allowing its
 * running thread to be interrupted, and then dismisses the dialog.
 */
package com.braravel.taximeter.dialog;

import android.view.View;

class CancelTaskClickListener implements android.view.View.OnClickListener
{
	final TaskProgressDialog dialog;
	
	
	CancelTaskClickListener(TaskProgressDialog dialog) {
		super();
		this.dialog = dialog;
	}


	@Override
	public void onClick(View view) 
	{
		
			dialog.task.cancel(true);
			dialog.dismiss();
			
		
	}
	
}
