package com.braravel.taximeter.dialog;

/**
 * Cycles the status text through one, two and three dots, 500 ms apart, so one pass takes about
 * 1.5 s.
 */
class DotsAnimationRunnable implements Runnable {
	
	final TaskProgressDialog dialog;

	DotsAnimationRunnable(TaskProgressDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public void run() 
	{
		
		// dotCycles grows together with dotIndex, so the animation repeats until the dialog is dismissed
		dialog.dotIndex = 1;
		while(dialog.dotIndex<=dialog.dotCycles && dialog.isShowing())
		{
			// A failed sleep or post is only printed; the counters still advance and the loop
			// carries on while the dialog shows.
			try{
				dialog.statusText.post(new SingleDotUpdater(DotsAnimationRunnable.this));
				Thread.sleep(500);
				dialog.statusText.post(new DoubleDotUpdater(DotsAnimationRunnable.this));
				Thread.sleep(500);
				dialog.statusText.post(new TripleDotUpdater(DotsAnimationRunnable.this));
				Thread.sleep(500);
				
			}catch(Exception e){e.printStackTrace();}
			dialog.dotCycles++;
			dialog.dotIndex++;
			
		}
		
	}

}
