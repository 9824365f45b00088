/*
 * Last of the three animation frames, posted to the UI thread. It shows the base message followed
 * by three dots.
 */
package com.braravel.taximeter.dialog;

class TripleDotUpdater implements Runnable {

	final DotsAnimationRunnable animation;

	TripleDotUpdater(DotsAnimationRunnable animation) {
		super();
		this.animation = animation;
	}

	@Override
	public void run() {
		animation.dialog.statusText.setText(animation.dialog.baseMessage+"...");
	}

}
