/*
 * Sets the player to loop once it is prepared, so VideoBackground's intro video starts again from
 * the beginning whenever it ends.
 */
package com.braravel.taximeter.helpers;

import android.media.MediaPlayer;

class LoopingPreparedListener implements MediaPlayer.OnPreparedListener {
	final VideoBackground video;

	LoopingPreparedListener(VideoBackground video) {
		this.video = video;
	}
	
		@Override
		public void onPrepared(MediaPlayer player) {														
			player.setLooping(true);	
		}
	}
