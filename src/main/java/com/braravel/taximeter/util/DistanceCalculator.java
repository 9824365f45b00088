/*
 * Computes the great-circle distance in kilometres between two points given in degrees, using the
 * haversine formula with a radius of 6376.5 km.
 */
package com.braravel.taximeter.util;

/**
 * Calculates the distance between two locations using their latitude and
 * longitude
 */
public class DistanceCalculator {

	public static double calculateDistance(Double startLatitude,
			Double startLongitude, Double endLatitude, Double endLongitude) {

		double radius = 6376.5;
		Double lat1 = (startLatitude * (Math.PI / 180));
		Double lat2 = (endLatitude * (Math.PI / 180));
		Double long1 = (startLongitude * (Math.PI / 180));
		Double long2 = (endLongitude * (Math.PI / 180));

		// c is the haversine of the central angle, and 2·asin(√c) turns it into the angle in
		// radians, which is scaled by the radius.
		double c = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
				+ Math.cos(lat1)
				* Math.cos(lat2)
				* Math.pow(Math.sin((long2 - long1) / 2), 2);
		return 2 * Math.asin(Math.sqrt(c)) * radius;

	}

}
