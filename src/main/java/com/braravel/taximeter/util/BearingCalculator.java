package com.braravel.taximeter.util;

public class BearingCalculator {

	/**
	 * Inputs are in degrees and are turned into radians for sin and cos. The result is turned
	 * back into degrees and shifted into 0 to 360.
	 */
	public static double calculateBearing(Double startLatitude,
			
			Double startLongitude, Double endLatitude, Double endLongitude) {
		Double latitude1 = Math.toRadians(startLatitude);
		Double longitude1 = Math.toRadians(startLongitude);
		Double latitude2 = Math.toRadians(endLatitude);
		Double longitude2 = Math.toRadians(endLongitude);
		Double longDiff = longitude2 - longitude1;

		double y = Math.sin(longDiff) * Math.cos(latitude2);

		double x = Math.cos(latitude1) * Math.sin(latitude2)
				- Math.sin(latitude1) * Math.cos(latitude2)
				* Math.cos(longDiff);

		double bearing = (Math.atan2(y, x) * 180) / Math.PI;

		// atan2 returns values from -pi to pi, so negative bearings are wrapped by adding 360.
		if (bearing < 0) {
			bearing = bearing + 360;
		}

		return bearing;
	}
}
