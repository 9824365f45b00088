package com.braravel.taximeter.util;

/**
 * Builds the URL of every back-office call, the directions and the geocode lookups. All start
 * from one base URL, the "backoffice.url" system property (this machine by default); values go
 * in unchanged as path segments, base + "<Name>/<v1>/<v2>/...", so callers swap characters that
 * clash with URL syntax beforehand.
 */
public class DirectionsUrlBuilder {

	public String buildVersionUrl(String appCode) {
		// Static and instance builders share build(), so every URL uses the same base.
		return build("Version", appCode);
	}

	public String buildLoginUrl(String username, String password, String appCode,
			String deviceId) {
		return build("Login", username, password, appCode, deviceId);
	}

	public static String buildBookingListUrl(String driverOid, String userOid, String tokenId) {
		return build("BookingList", driverOid, userOid, tokenId);
	}

	public static String buildAcceptUrl(String bookingOid, String imei, String customerName,
			String customerMobile, String pickupLocation, String driverMobile, String vehicleNo,
			String driverName, String userOid, String tokenId, String bookType) {
		return build("AcceptBooking", bookingOid, imei, customerName, customerMobile,
				pickupLocation, driverMobile, vehicleNo, driverName, userOid, tokenId,
				bookType);
	}

	public static String buildRejectUrl(String bookingOid, String driverOid, String message,
			String userOid, String tokenId) {
		return build("RejectBooking", bookingOid, driverOid, message, userOid, tokenId);
	}

	public static String tripHistoryUrl(String driverOid, String fromDate, String toDate,
			String userOid, String tokenId) {
		return build("TripHistory", driverOid, fromDate, toDate, userOid, tokenId);
	}

	public static String balanceHistoryUrl(String fromDate, String toDate, String driverMobile,
			String companyId) {
		return build("BalanceHistory", fromDate, toDate, driverMobile, companyId);
	}

	public String buildPackageUrl(String companyId, String userOid, String tokenId) {
		return build("Packages", companyId, userOid, tokenId);
	}

	public String buildBookingUrl(String mobileNumber, String userName, String journeyType,
			String tariffType, String carType, String couponCode, String pickupLocation,
			String pickupLat, String pickupLng, String pickupDateTime, String companyId,
			String driverOid, String imei, String dropLocation, String extraKm,
			String extraHours, String userOid, String tokenId, String organizationId) {
		return build("SelfBooking", mobileNumber, userName, journeyType, tariffType, carType,
				couponCode, pickupLocation, pickupLat, pickupLng, pickupDateTime, companyId,
				driverOid, imei, dropLocation, extraKm, extraHours, userOid, tokenId,
				organizationId);
	}

	/**
	 * Route from origin to destination.
	 */
	public String buildDirectionsUrl(double fromLat, double fromLng, double toLat, double toLng) {
		// Doubles are written by Double.toString. 13.0827 and 80.2751 give
		// ".../Directions/13.0827/80.2751/...", but values below 0.001 come out in E notation.
		return build("Directions", fromLat, fromLng, toLat, toLng);
	}

	/**
	 * Address of a point.
	 */
	public String buildAddressUrl(double lat, double lng) {
		return build("Geocode", lat, lng);
	}

	/**
	 * Read on every call, so the setting may change while the app runs.
	 */
	private static String build(String name, Object... values) {
		StringBuilder url = new StringBuilder(System.getProperty("backoffice.url",
				"http://127.0.0.1:8080/")).append(name);
		for (Object value : values) {
			// A null becomes the segment "null" and an empty string leaves an empty segment
			// ("a//b"), so positions still line up.
			url.append("/").append(value);
		}
		return url.toString();
	}
}
