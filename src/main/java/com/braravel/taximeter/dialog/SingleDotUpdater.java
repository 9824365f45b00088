/*
 * Posted by the dots animation to run on the UI thread. It shows the base message with one dot and
 * two spaces of padding.
 */
package com.braravel.taximeter.dialog;

class SingleDotUpdater implements Runnable{
	
	final DotsAnimationRunnable animation;

	SingleDotUpdater(DotsAnimationRunnable animation) {
		super();
		this.animation = animation;
	}

	@Override
	public void run() {
		animation.dialog.statusText.setText(animation.dialog.baseMessage+".  ");
		
	}

}
