/*
 * Posted to the status view by the dots animation, so it runs on the UI thread. It shows the base
 * message followed by two dots and a space, keeping three trailing characters.
 */
package com.braravel.taximeter.dialog;

class DoubleDotUpdater implements Runnable {
	
	final DotsAnimationRunnable animation;

	DoubleDotUpdater(DotsAnimationRunnable animation) {
		super();
		this.animation = animation;
	}

	@Override
	public void run() {
		animation.dialog.statusText.setText(animation.dialog.baseMessage+".. ");
		
	}

}
