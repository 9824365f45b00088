/*
 * Progress dialog tied to a single AsyncTask that shows a status message with cycling dots. For
 * some task types it also shows a close button that cancels the task. The constructor overload
 * sets closability: accept, reject and balance-history tasks get no close button, while
 * trip-history and login tasks do. show() installs the custom layout and finds statusText. It then
 * starts a background thread running DotsAnimationRunnable, which posts the one-, two- and
 * three-dot updaters back to statusText until the dialog stops showing.
 */
package com.braravel.taximeter.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.braravel.qsonlinemeter.R;
import com.braravel.taximeter.network.AcceptBookingTask;
import com.braravel.taximeter.network.BalanceHistoryTask;
import com.braravel.taximeter.network.LoginTask;
import com.braravel.taximeter.network.RejectBookingTask;
import com.braravel.taximeter.network.TripHistoryTask;

public class TaskProgressDialog extends ProgressDialog {

	TextView statusText;
	ImageButton closeButton;
	
	/**
	 * Loop bound for DotsAnimationRunnable. dotIndex is reset to 1 and both counters grow
	 * together, so the bound never stops the loop by itself.
	 */
	int dotCycles = 1;
	int dotIndex;

	String baseMessage;
	
	AsyncTask task;
	boolean closable;
	
	public TaskProgressDialog(Context context,AcceptBookingTask task,String baseMessage)
	{
		super(context);
		this.baseMessage = baseMessage;
		this.task = task;
		closable = false;
	}
	
public TaskProgressDialog(Context context,RejectBookingTask task,String baseMessage)
{
	super(context);
	this.baseMessage = baseMessage;
	this.task = task;
	closable = false;
}
	
public TaskProgressDialog(Context context,BalanceHistoryTask task,String baseMessage)
{
	super(context);
	this.baseMessage = baseMessage;
	this.task = task;
	closable = false;
}
	 
	public TaskProgressDialog(Context context,TripHistoryTask task,String baseMessage)
	{
		super(context);
		this.baseMessage = baseMessage;
		this.task = task;
		closable = true;
	}
	
	public TaskProgressDialog(Context context,LoginTask task,String baseMessage)
	{
		super(context);
		this.baseMessage = baseMessage;
		this.task = task;
		closable = true;
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
	}
	
	@Override
	public void show() {
		super.show();
		
		// Replacing the content after super.show() swaps in the custom layout. statusText and
		// closeButton exist only from this point on.
		setContentView(R.layout.pdialog_view);
		 
		statusText = (TextView)findViewById(R.id.tv_msg);
		
		
		
		closeButton = (ImageButton)findViewById(R.id.img_close);
		closeButton.setOnClickListener(new CancelTaskClickListener(TaskProgressDialog.this));
		
	
		
		// Overloads that set closable to false hide the close button, so the task cannot be
		// cancelled from this dialog.
		if(!closable)
		{
			closeButton.setVisibility(View.GONE);
		}

		 
		
		// The animation runs off the UI thread and ends once isShowing turns false.
		Thread t = new Thread(new DotsAnimationRunnable(TaskProgressDialog.this));
		t.start();
		
		
		
	}


}
