/*
 * Decodes a string in Google's encoded polyline format into a list of LatLng points. A truncated
 * string throws StringIndexOutOfBoundsException.
 */
package com.braravel.taximeter.helpers;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Method to decode polyline points
 * */
public class PolylineDecoder {
	public static List decodePolyline(String encodedPoints) {
		List poly = new ArrayList();
		int index = 0, len = encodedPoints.length();
		int lat = 0, lng = 0;
		LatLng latPoint = null;
		while (index < len) {
			int b, shift = 0, result = 0;			
			do {
				// Each character minus 63 gives a 6-bit chunk. The low 5 bits are data, placed
				// least-significant first, and bit 0x20 means more chunks follow.
				b = encodedPoints.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// Zigzag decoding, where an odd value means negative: result 3 becomes ~1 = -2, and
			// result 4 becomes 2.
			int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lat += dlat;					
			shift = 0;
			result = 0;
			do {
				b = encodedPoints.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			
			int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lng += dlng;
			// Coordinates are running sums of the deltas, scaled by 1E5; for example, a total of
			// 3850000 gives 38.5 degrees.
			latPoint = new LatLng(((double) lat / 1E5), (double) lng / 1E5);
				poly.add(latPoint);						
			}			
			return poly;
		}
	}
