package com.braravel.taximeter.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Turns the driver photo saved at login (hex digits, "0x" removed) into a Bitmap.
 */
public class ImageDecoder {

	/**
	 * Throws when the text is no image (such as "0"), so callers can fall back to a bundled
	 * picture.
	 */
	public static Bitmap decodeBitmap(String hex) {
		// Two hex digits make one byte; "ff" parses to 255 and is cast to -1. An odd trailing
		// digit is dropped.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// A pair that is not hex throws NumberFormatException before any image decoding.
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		// BitmapFactory returns null rather than throwing for bytes it cannot read, hence the
		// explicit check.
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			throw new IllegalArgumentException("Not an image");
		}
		return bitmap;
	}
}
