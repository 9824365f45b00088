/*
 * Reads one pending message from the ServerConnection socket on its own thread and dispatches it
 * by its leading keyword. The text is trimmed and lower-cased, then either handled as an "##alrt&"
 * alert split on "&", or stripped of the TimeUtil markers and split on commas. Results go into the
 * owner's shared fields, so parts and alertParts are replaced with each message. Any exception,
 * including a message with too few fields, is printed and dropped.
 */
package com.braravel.taximeter.util;

import java.io.DataInputStream;
import java.util.Locale;

import com.braravel.taximeter.helpers.DatabaseHelper;
import com.braravel.taximeter.helpers.TimeUtil;

class MessageReader implements Runnable {

	final ServerConnection owner;

	MessageReader(ServerConnection owner) {

		this.owner = owner;

	}

	@Override
	public void run() {

		try {

			DataInputStream inputStream = new DataInputStream(
					owner.socket.getInputStream());

			// Only the bytes already available are read. If none are available, there is no
			// message to process.
			int len = inputStream.available();
			owner.received = null;
			if (len > 0) {
				byte[] bytes = new byte[len];
				inputStream.read(bytes);
				owner.received = new String(bytes).trim();
			}
			DatabaseHelper databaseHelper = new DatabaseHelper(owner.client.context);
			owner.imei = owner.prefs.getString("DeviceImeiNo", "");

			if (owner.received != null && owner.received.length() != 0) {
				// Lower-casing happens before any comparison, so keywords match in any case and
				// all stored fields are lower-case.
				owner.received = owner.received.toLowerCase(Locale.ENGLISH);

				// alert message, handled only when addressed to this device

				if (owner.received.startsWith("##alrt&")) {
					owner.command = owner.received.replace("##", "").trim();
					owner.command = owner.command.replace("@@", "").trim();
					owner.alertParts = owner.command.split("&");
					// For example "##alrt&a&123@@" becomes ["alrt","a","123"] and is saved only if
					// 123 equals the stored DeviceImeiNo; fewer than three fields throws into the
					// catch.
					if (owner.alertParts[0].equals("alrt")
							&& owner.alertParts[2].equals(owner.imei)) {
						databaseHelper.saveCustomerData(owner.alertParts,
								owner.client, owner.imei);
					}
				}

				else {
					owner.command = owner.received.replace(TimeUtil.START_MARKER, "")
							.trim();
					owner.command = owner.command.replace(TimeUtil.END_MARKER, "").trim();
					// For example "vehst,7" gives ["vehst","7"] and deletes vehicle status "7";
					// unknown keywords are ignored.
					owner.parts = owner.command.split(",");

					if (owner.parts[0].equals("vid") || owner.parts[0].equals("aid")
							|| owner.parts[0].equals("cmd")) {

						databaseHelper.saveMediaData(owner.parts, owner.client,
								owner.imei);

					}
					else if (owner.parts[0].equals("vehst")) {

						databaseHelper.deleteVehicleStatus(owner.parts[1]);
					}
					else if (owner.parts[0].equals("panic")) {

						databaseHelper.deletePanicAlert(owner.parts[1]);
					}
					else if (owner.parts[0].equals("msg")) {

						// For "msg" the text sent to the driver is the third comma field,
						// parts[2].
						owner.dataSendService.notifyDriver(owner.parts[2]);
					}
				}

			}

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

}
