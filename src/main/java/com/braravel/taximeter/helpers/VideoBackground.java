/*
 * Plays a looping intro video in a VideoView. The video is the MediaData 'vid' URL when that URL
 * starts with "http", and the bundled raw resource otherwise.
 */
package com.braravel.taximeter.helpers;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.widget.VideoView;

import com.braravel.qsonlinemeter.R;

public class VideoBackground {

	public VideoBackground() {
		
	}

	public void playIntroVideo(Context context, VideoView intro){
		// Each call creates a new DatabaseHelper; getVideoUrl closes its own database handle.
		String videoUrl = new DatabaseHelper(context).getVideoUrl();
		Uri videoUri =null;
		if(videoUrl.startsWith("http"))
			videoUri = Uri.parse(videoUrl);
		else
			// bundled raw video resource
			videoUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.intro_video);			
		intro.setVideoURI(videoUri);
        // A transparent surface placed in the media-overlay layer draws the video above other
        // surface views but below the window's regular views.
        intro.getHolder().setFormat(PixelFormat.TRANSPARENT);            
        intro.setZOrderMediaOverlay(true);                        
        intro.setOnPreparedListener(new LoopingPreparedListener(this));
        intro.start();                         
	}
}
