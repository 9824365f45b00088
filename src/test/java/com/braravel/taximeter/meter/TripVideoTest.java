/*
 * Checks the trip screen's video button. With no stored ad it plays the bundled intro clip and
 * turns looping on once the player is prepared. After a "vid" row is written to MediaData, a
 * switch to the map and back makes the same button play that row's URL instead.
 */
package com.braravel.taximeter.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import com.braravel.AppTestBase;
import com.braravel.qsonlinemeter.R;
import com.braravel.taximeter.helpers.DatabaseHelper;

import org.junit.Test;

public class TripVideoTest extends AppTestBase {

	@Test
	public void videoButtonLoopsTheServersVideoOrTheBundledOne() throws Exception {
		MeterTariffActivity trip = open(MeterTariffActivity.class,
				new Intent().putExtra("tripId", 1L).putExtra("tariffId", 1));
		VideoView video = trip.findViewById(R.id.vv_ads);
		trip.findViewById(R.id.tv_video).performClick();
		assertEquals(View.VISIBLE, video.getVisibility());
		// The bundled clip is addressed through an android.resource URI built from the package
		// name and the raw resource id.
		assertEquals("android.resource://" + trip.getPackageName() + "/" + R.raw.intro_video,
				shadowOf(video).getVideoURIString());
		MediaPlayer player = new MediaPlayer();
		// Feeding a fresh player to the captured prepared listener shows that the screen sets
		// looping on the player it is handed.
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		assertTrue(player.isLooping());

		// the server's ad, as a vid message stores it
		ContentValues row = new ContentValues();
		row.put("MediaType", "vid");
		row.put("MediaURL", "http://127.0.0.1/ad.mp4");
		new DatabaseHelper(trip).getWritableDatabase().insert("MediaData", null, row);
		// The map button hides the video, and the next video click then reports the URL of the row
		// inserted above.
		trip.findViewById(R.id.tv_map).performClick();
		assertEquals(View.INVISIBLE, video.getVisibility());
		trip.findViewById(R.id.tv_video).performClick();
		assertEquals("http://127.0.0.1/ad.mp4", shadowOf(video).getVideoURIString());
	}
}
