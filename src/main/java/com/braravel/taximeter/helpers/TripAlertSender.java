/*
 * Turns each driver event into one comma-separated text row and stores it in the local database.
 * Each public method fixes a two-digit code and a field order, passes them to format, and hands
 * the text to a fresh DatabaseHelper in the record type of its table: StringContainer for
 * VehicleStatus, PanicAlertRecord for PanicAlert, StringWrapper for TaxiData and ErrorLogRecord
 * for ErrorLog. The class keeps no state, so calls may come in any order. The order of the
 * arguments given to format alone decides where each field lands in the row.
 */
package com.braravel.taximeter.helpers;

import android.content.Context;

/**
 * Queues the driver's messages for DataSendService. Each is framed as "##<code>,<values>" and
 * saved through DatabaseHelper. VehicleStatus and PanicAlert rows are stored without the end
 * marker (the pop methods append the OID and it); TaxiData and ErrorLog rows are sent as stored,
 * so they carry ",@@".
 */
public class TripAlertSender {

	/**
	 * Location ping, code 15: the one VehicleStatus row deleted as soon as it is sent.
	 */
	public void sendLocation(Context context, long tripId, String imei, Double lat, Double lng,
			String date, String time, Double kmOrSpeed, Double fareOrBearing, int battery,
			String companyId) {
		// Unlike the status rows, the ping carries the trip id and the position, in the order
		// tripId, imei, lat, lng, date, time. A null Double is written as the text null, because
		// StringBuilder appends null that way.
		new DatabaseHelper(context).saveVehicleStatus(new StringContainer(format("15", tripId,
				imei, lat, lng, date, time, kmOrSpeed, fareOrBearing, battery, companyId)));
	}

	/**
	 * Codes 01 to 05 and 07 all go through saveStatus and differ only in the code, so these six
	 * rows share one layout: imei, date, time, companyId, userOid, tokenId, organizationId.
	 */
	public void sendLogin(Context context, String imei, String date, String time,
			String companyId, String userOid, String tokenId, String organizationId) {
		saveStatus(context, "01", imei, date, time, companyId, userOid, tokenId, organizationId);
	}

	public void sendLogout(Context context, String imei, String date, String time,
			String companyId, String userOid, String tokenId, String organizationId) {
		saveStatus(context, "02", imei, date, time, companyId, userOid, tokenId, organizationId);
	}

	public void sendBreakStatus(Context context, String imei, String date, String time,
			String companyId, String userOid, String tokenId, String organizationId) {
		saveStatus(context, "03", imei, date, time, companyId, userOid, tokenId, organizationId);
	}

	public void sendContinueStatus(Context context, String imei, String date, String time,
			String companyId, String userOid, String tokenId, String organizationId) {
		saveStatus(context, "04", imei, date, time, companyId, userOid, tokenId, organizationId);
	}

	public void sendHomeStatus(Context context, String imei, String date, String time,
			String companyId, String userOid, String tokenId, String organizationId) {
		saveStatus(context, "05", imei, date, time, companyId, userOid, tokenId, organizationId);
	}

	public void sendLocationStatus(Context context, String imei, String date, String time,
			String companyId, String userOid, String tokenId, String organizationId) {
		saveStatus(context, "07", imei, date, time, companyId, userOid, tokenId, organizationId);
	}

	public void sendPanicAlert(Context context, long tripId, String imei, String date,
			String time, Double lat, Double lng, String companyId, String userOid,
			String tokenId, String organizationId) {
		// Panic puts date and time before lat and lng, the reverse of the ping, so a reader has to
		// choose the layout by code and not by position alone.
		new DatabaseHelper(context).savePanicAlert(new PanicAlertRecord(format("08", tripId,
				imei, date, time, lat, lng, companyId, userOid, tokenId, organizationId)));
	}

	public void sendTripStart(Context context, long tripId, String imei, Double availableKm,
			Double totalKm, String date, String time, int tariffId, Double lat, Double lng,
			String driverOid, String bookingOid, String companyId, String userOid,
			String tokenId, String organizationId) {
		// The end marker is added here, after format, so the TaxiData row is already complete when
		// it is stored.
		new DatabaseHelper(context).saveTaxiData(new StringWrapper(format("10", tripId, imei,
				availableKm, totalKm, date, time, tariffId, lat, lng, driverOid, bookingOid,
				companyId, userOid, tokenId, organizationId) + "," + TimeUtil.END_MARKER));
	}

	public void submitTrip(Context context, long tripId, String imei, String date, String time,
			int tariffId, String duration, String totalKm, String totalFare, Double lat,
			Double lng, String bookingOid, String waitingTime, String batta, Double waitFare,
			Double couponFare, String companyId, String rideFare, String userOid,
			String tokenId, String organizationId, Double extraCharge) {
		// Trip submit, code 11, is the longest row: 21 values after the code, with extraCharge
		// last.
		new DatabaseHelper(context).saveTaxiData(new StringWrapper(format("11", tripId, imei,
				date, time, tariffId, duration, totalKm, totalFare, lat, lng, bookingOid,
				waitingTime, batta, waitFare, couponFare, companyId, rideFare, userOid, tokenId,
				organizationId, extraCharge) + "," + TimeUtil.END_MARKER));
	}

	public void sendErrorLog(Context context, String imei, String date, String time,
			String source, String message) {
		// Source and message go in as given, so a comma inside either one becomes an extra field
		// separator in the stored row.
		new DatabaseHelper(context).saveErrorLog(new ErrorLogRecord(format("12", imei, date,
				time, source, message) + "," + TimeUtil.END_MARKER));
	}

	/**
	 * Duty and screen status, kept in VehicleStatus until the server's "vehst,<OID>" reply.
	 */
	private void saveStatus(Context context, String code, String imei, String date,
			String time, String companyId, String userOid, String tokenId,
			String organizationId) {
		new DatabaseHelper(context).saveVehicleStatus(new StringContainer(format(code, imei,
				date, time, companyId, userOid, tokenId, organizationId)));
	}

	private String format(String code, Object... values) {
		// Example: format("03", "a", "b") gives the start marker followed by 03,a,b. Each value
		// gets one leading comma, and with no values the result is just the marker and the code.
		StringBuilder message = new StringBuilder().append(TimeUtil.START_MARKER).append(code);
		for (Object value : values) {
			message.append(",").append(value);
		}
		return message.toString();
	}
}
