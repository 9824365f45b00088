/*
 * Adapter for the incoming booking list. It is backed by parallel lists indexed by row position,
 * and bookingIds sets the count. Each row shows the customer's name, mobile, pickup address and an
 * optional landmark, with accept and reject buttons. acceptBooking starts AcceptBookingTask with
 * an escaped accept URL. onBookingAccepted adds tariff-specific fares to the bundle and hands it
 * to the activity. cancelBooking runs RejectBookingTask, and onBookingFailed sets the list to show
 * again and reloads it. Driver details are read from shared preferences once, in the constructor.
 */
package com.braravel.taximeter.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.braravel.qsonlinemeter.HomeActivity;
import com.braravel.qsonlinemeter.R;
import com.braravel.taximeter.network.AcceptBookingTask;
import com.braravel.taximeter.network.RejectBookingTask;
import com.braravel.taximeter.util.DirectionsUrlBuilder;

import java.util.List;

public class BookingCallback extends BaseAdapter {

	/**
	 * Package-visible so the click listeners can reach the activity's handler, pollTask and
	 * fragment manager.
	 */
	HomeActivity activity;
	private ListView listView;
	/**
	 * Package-visible so RejectClickListener can read a row's booking id. Its size is the row
	 * count.
	 */
	List bookingIds;
	/**
	 * Each list is read at the row's position. A list shorter than bookingIds throws when that row
	 * is bound or accepted.
	 */
	private List customerNames, mobileNos, addtHours, driverBattas, landmarks, fromLocations,
			toLocations, distances, fromLats, fromLngs, tariffs, minKms, startFares, dayAddtFares,
			nightAddtFares, waitFares, packageFares, packageHours, packageKms, couponFares, toLats,
			toLngs, rideFares;
	/**
	 * Driver and device values come from LoginPref and GPSPref and are empty when unset. userOid
	 * and tokenId come from the caller.
	 */
	private String driverMobile, vehicleNo, driverName, deviceImei, userOid, tokenId;
	/**
	 * Package-visible because RejectClickListener passes it to the cancel dialog.
	 */
	String driverOid;
	private SharedPreferences loginPrefs, gpsPrefs, customerPrefs;
	private SharedPreferences.Editor loginEditor, customerEditor;
	Ringtone ringtone;

	public BookingCallback(HomeActivity activity, ListView listView, List bookingIds,
			List customerNames, List mobileNos, List fromLocations, List toLocations, List distances, 
			List fromLats, List fromLngs, List carTypes, List tariffs, List minKms, List startFares, List dayAddtFares, List nightAddtFares,
			List waitFares, List packageFares, List packageHours, List packageKms, List couponFares,
			List toLats, List toLngs, List rideFares, String userOid, String tokenId,
			List landmarks, List addtHours, List driverBattas) {
		this.activity = activity;
		this.listView = listView;
		this.bookingIds = bookingIds;
		this.customerNames = customerNames;
		this.mobileNos = mobileNos;
		this.fromLocations = fromLocations;
		this.toLocations = toLocations;
		this.distances = distances;
		this.fromLats = fromLats;
		this.fromLngs = fromLngs;
		this.tariffs = tariffs;
		this.minKms = minKms;
		this.startFares = startFares;
		this.dayAddtFares = dayAddtFares;
		this.nightAddtFares = nightAddtFares;
		this.waitFares = waitFares;
		this.packageFares = packageFares;
		this.packageHours = packageHours;
		this.packageKms = packageKms;
		this.couponFares = couponFares;
		this.toLats = toLats;
		this.toLngs = toLngs;
		this.rideFares = rideFares;
		this.userOid = userOid;
		this.tokenId = tokenId;
		this.landmarks = landmarks;
		// Parsed as a double for tariff 2.
		this.addtHours = addtHours;
		this.driverBattas = driverBattas;
		loginPrefs = activity.getSharedPreferences("LoginPref", Context.MODE_PRIVATE);
		gpsPrefs = activity.getSharedPreferences("GPSPref", Context.MODE_PRIVATE);
		customerPrefs = activity.getSharedPreferences("CustomerDetailsPref", Context.MODE_PRIVATE);
		// The editors are kept for later writes. commit() saves them synchronously.
		loginEditor = loginPrefs.edit();
		customerEditor = customerPrefs.edit();
		driverMobile = loginPrefs.getString("DriverMobileNo", "");
		vehicleNo = loginPrefs.getString("VehicleNo", "");
		driverOid = loginPrefs.getString("DriverOID", "");
		deviceImei = gpsPrefs.getString("DeviceImeiNo", "");
		driverName = loginPrefs.getString("DriverName", "");
		// A non-empty list sets IsShowList to false (onBookingFailed sets it back) and plays the
		// ringtone. Errors are only printed; with an empty list ringtone stays null and is still
		// passed to RejectBookingTask.
		if (this.bookingIds.size() > 0) {
			loginEditor.putBoolean("IsShowList", false);
			loginEditor.commit();
			try {
				// The tone is addressed as an android.resource URI built from the package name and
				// the raw resource id.
				ringtone = RingtoneManager
						.getRingtone(activity, Uri.parse("android.resource://"
								+ activity.getPackageName()
								+ "/" + R.raw.booking_tone));
				ringtone.play();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getCount() {
		return bookingIds.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows have no item object and all ids are 0, so callers work by position only.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		CustomerViewHolder viewHolder;
		final LayoutInflater inflater;
		// New rows are inflated and their views cached in a CustomerViewHolder stored as the tag.
		// Recycled rows reuse that holder.
		if (view == null) {
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.customer_list_adapter, parent, false);
			viewHolder = new CustomerViewHolder(this);
			viewHolder.nameView = (TextView) view.findViewById(R.id.tv_customer_name);
			viewHolder.mobileView = (TextView) view.findViewById(R.id.tv_mobile_no);
			viewHolder.fromView = (TextView) view.findViewById(R.id.tv_from_loc);
			viewHolder.landmarkView = (TextView) view.findViewById(R.id.tv_landmark);
			viewHolder.acceptButton = (ImageButton) view.findViewById(R.id.ib_accept);
			viewHolder.rejectButton = (ImageButton) view.findViewById(R.id.ib_reject);
			view.setTag(viewHolder);
		} else
			viewHolder = (CustomerViewHolder) view.getTag();
		// The separator makes the name run into the mobile number, e.g. name "A" shows as "A  ,
		// ".
		viewHolder.nameView.setText(customerNames.get(pos) + "  ,  ");
		viewHolder.mobileView.setText((String) mobileNos.get(pos));
		// Removes ", India" from the pickup text shown in the row, e.g. "Park Street, Kolkata,
		// India" becomes "Park Street, Kolkata".
		String fromAddress=((String)fromLocations.get(pos)).replace(", India", "").trim();
		viewHolder.fromView.setText(fromAddress);
		// Rows without a landmark hide the landmark line; a recycled row shows it again.
		if (!((String) landmarks.get(pos)).isEmpty() && landmarks.get(pos) != null) {
			viewHolder.landmarkView.setText("LandMark: " + landmarks.get(pos));
			viewHolder.landmarkView.setVisibility(View.VISIBLE);
		} else
			viewHolder.landmarkView.setVisibility(View.GONE);
		// New listeners are attached on every bind, so a recycled row's buttons act on its current
		// position.
		viewHolder.acceptButton.setOnClickListener(new AcceptClickListener(this, pos));
		viewHolder.rejectButton.setOnClickListener(new RejectClickListener(this, pos));
		return view;
	}

	/**
	 * Parses the four coordinate strings as doubles, so a non-numeric value throws
	 * NumberFormatException. Note the mixed key casing: "FromLat" and "FromLng", but "toLat" and
	 * "toLng".
	 */
	final Bundle bookingBundle(int pos) {
		Bundle bundle = new Bundle();
		Double fromLat = Double.parseDouble((String) fromLats.get(pos));
		Double fromLong = Double.parseDouble((String) fromLngs.get(pos));
		Double toLat = Double.parseDouble((String) toLats.get(pos));
		Double toLong = Double.parseDouble((String) toLngs.get(pos));
		String customerName = (String) customerNames.get(pos);
		String customerPhone = (String) mobileNos.get(pos);
		String fromLoc = (String) fromLocations.get(pos);
		String toLoc = (String) toLocations.get(pos);
		String distance = (String) distances.get(pos);
		String tariff = (String) tariffs.get(pos);
		bundle.putDouble("FromLat", fromLat);
		bundle.putDouble("FromLng", fromLong);
		bundle.putDouble("toLat", toLat);
		bundle.putDouble("toLng", toLong);
		bundle.putString("Username", customerName);
		bundle.putString("UserMobileNo", customerPhone);
		bundle.putString("FromLoc", fromLoc);
		bundle.putString("ToLoc", toLoc);
		bundle.putString("Distance", distance);
		bundle.putString("Tariff", tariff);
		return bundle;
	}

	/**
	 * Sets IsShowList back to true in LoginPref and asks the activity to reload the customer list.
	 */
	public void onBookingFailed() {
		loginEditor.putBoolean("IsShowList", true);
		loginEditor.commit();
		activity.loadCustomerList();
	}

	public void acceptBooking(Bundle bundle, int pos) {
		String tariffType = (String) tariffs.get(pos);
		// bookType is "1" only when the row's tariff is "2", and "0" for every other tariff.
		String bookType = "0";
		if (tariffType.equals("2"))
			bookType = "1";
		String fromLoc = (String) fromLocations.get(pos);
		// Escapes the pickup text before it goes into the URL. Example: "A/B: C&D" becomes "A~B:
		// C&D", then "A~B: C$D", then "A~B$$ C$D". String.replace is literal, so "$$" is kept as
		// two dollar signs.
		String pickupLocation = fromLoc.replace("/", "~").replace("?", " ").replace("&", "$")
				.replace(":", "$$");
		String acceptUrl = DirectionsUrlBuilder.buildAcceptUrl(
				(String) bookingIds.get(pos),
				deviceImei,
				(String) customerNames.get(pos),
				(String) mobileNos.get(pos),
				pickupLocation,
				driverMobile,
				vehicleNo,
				driverName,
				userOid,
				tokenId,
				bookType);
		// Only spaces are percent-encoded, and this runs over the whole built URL, e.g. "A~B$$
		// C$D" is sent as "A~B$$%20C$D".
		acceptUrl= acceptUrl.replace(" ", "%20");
		new AcceptBookingTask(activity, this, bundle, pos,bookType).execute(new String[]{acceptUrl});
	}

	public void cancelBooking(String bookingOid, String driverOid, String message) {
		// The reject URL carries the session's userOid and tokenId along with the booking, driver
		// and message.
		String cancelUrl = DirectionsUrlBuilder.buildRejectUrl(bookingOid, driverOid, message, userOid, tokenId);
		new RejectBookingTask(activity, listView, ringtone).execute(new String[]{cancelUrl});
	}

	/**
	 * Stores the customer's mobile in CustomerDetailsPref, puts tariffId, BookingOID,
	 * tariff-specific fares and CouponFare into the bundle, and passes it to
	 * activity.openUserLocation.
	 */
	public void onBookingAccepted(Bundle bundle, int pos) {
		String tariff = (String) tariffs.get(pos);
		String bookingId = (String) bookingIds.get(pos);
		// The tariff must be an integer string. A value outside 1 to 4 adds only the shared keys.
		int tariffType = Integer.parseInt(tariff);
		Double couponFare = Double.parseDouble((String) couponFares.get(pos));
		bundle.putInt("tariffId", tariffType);
		bundle.putString("BookingOID", bookingId);
		customerEditor.putString("CustomerNo", (String) mobileNos.get(pos));
		customerEditor.commit();
		switch (tariffType) {
		case 1:
			String minKm = (String) minKms.get(pos);
			String startFare = (String) startFares.get(pos);
			String dayAddtFare = (String) dayAddtFares.get(pos);
			String nightAddtFare = (String) nightAddtFares.get(pos);
			String waitFare = (String) waitFares.get(pos);
			String rideFare = (String) rideFares.get(pos);
			// An empty ride fare becomes "0" so parsing succeeds. The other fare strings must
			// already be numeric.
			if (rideFare.equals(""))
				rideFare = "0";

			bundle.putDouble("MinKm", Double.parseDouble(minKm));
			bundle.putDouble("StartFare", Double.parseDouble(startFare));
			bundle.putDouble("DayAddtFare", Double.parseDouble(dayAddtFare));
			bundle.putDouble("NightAddtFare", Double.parseDouble(nightAddtFare));
			bundle.putDouble("WaitFare", Double.parseDouble(waitFare));
			bundle.putDouble("RideFare", Double.parseDouble(rideFare));
			break;
		case 2:
			String packageFare = (String) packageFares.get(pos);
			String packageKm = (String) packageKms.get(pos);
			String packageHour = (String) packageHours.get(pos);
			// For tariff 2, addtFare is taken from the day additional fare list.
			String addtFare = (String) dayAddtFares.get(pos);
			String addtHour = (String) addtHours.get(pos);
			bundle.putDouble("packageFares", Double.parseDouble(packageFare));
			bundle.putDouble("packageKm", Double.parseDouble(packageKm));
			// packageHrs is parsed as an int, so a value such as "4.5" throws.
			bundle.putInt("packageHrs", Integer.parseInt(packageHour));
			bundle.putDouble("addtFare", Double.parseDouble(addtFare));
			bundle.putDouble("addtHour", Double.parseDouble(addtHour));
			// Ride fare and duration start at zero for tariff 2.
			bundle.putDouble("RideFare", Double.parseDouble("0.0"));
			bundle.putLong("Duration", 0);
			break;
		case 3:
			// Tariffs 3 and 4 read OSUpDownFare from startFares, put the same keys, and differ
			// only in OutStationType, which is stored as a double.
			String oSUpDownFare = (String) startFares.get(pos);
			String driverBatta = (String) driverBattas.get(pos);
			bundle.putDouble("RideFare", Double.parseDouble("0.0"));
			bundle.putDouble("DriverBatta", Double.parseDouble(driverBatta));
			bundle.putDouble("OSUpDownFare", Double.parseDouble(oSUpDownFare));
			bundle.putDouble("OutStationType", 3);
			break;
		case 4:
			String oSUpDownFare2 = (String) startFares.get(pos);
			String driverBatta2 = (String) driverBattas.get(pos);
			bundle.putDouble("RideFare", Double.parseDouble("0.0"));
			bundle.putDouble("DriverBatta", Double.parseDouble(driverBatta2));
			bundle.putDouble("OSUpDownFare", Double.parseDouble(oSUpDownFare2));
			bundle.putDouble("OutStationType", 4);
		default:
			break;
		}
		// Added for every tariff, so couponFares must parse as a double even for an unknown
		// tariff.
		bundle.putDouble("CouponFare", couponFare);
		activity.openUserLocation(bundle);
	}
}
