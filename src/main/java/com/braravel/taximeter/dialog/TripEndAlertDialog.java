/*
 * Confirms ending a trip. On yes it stops the three distance-calculation services and reads the
 * trip totals stored in TariffPref. It then submits the trip through TripAlertSender and opens a
 * TripSummaryDialog. setTripData must be called before the dialog is shown, because onClick uses
 * the context, ids and fares it stores; onActivityCreated wires the buttons and the customer
 * preferences. After submitting, it clears CustomerDetailsPref and saves a one-line trip summary
 * in TripEndDetails.
 */
package com.braravel.taximeter.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.braravel.qsonlinemeter.R;
import com.braravel.taximeter.helpers.TripAlertSender;
import com.braravel.taximeter.meter.MeterDistanceCalcService;
import com.braravel.taximeter.osupdown.OSDistanceCalcService;
import com.braravel.taximeter.packages.PackageDistanceCalcService;

import java.text.DecimalFormat;

public class TripEndAlertDialog extends DialogFragment implements View.OnClickListener {
	private View rootView;

	private TextView yesButton, noButton;

	private Context context;

	private TripAlertSender tripSubmitter;

	private long tripId;

	private String durationText, waitingTimeText, totalKmText;
	
	private String imei, tripDate, tripTime, 
	 organizationId,userId,tokenId,tripType;
	private int tariffId;
	
	private Double latitude, longitude;
	
	private Double totalFare,couponFare,totalWaitFare,totalRideFare,extraCharge;
	
	private String bookingOid;

	private SharedPreferences tariffPrefs, customerPrefs, loginPrefs,endPrefs;

	private String companyId;
	
	private Editor customerEditor,endEditor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.trip_end_alert_dialog, container);

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		return rootView;
	}

	/**
	 * Keeps the trip values and loads the login ids from LoginPref. Missing keys fall back to
	 * empty strings.
	 */
	public void setTripData(Context context, long tripId, String imei,
			String tripDate, String tripTime, int tariffId,
			 double latitude, double longitude, String bookingOid,Double couponFare,
			 String tripType,double extraCharge) {
		this.context = context;
		this.tripId = tripId;

		this.imei = imei;
		this.tripDate = tripDate;
		this.tripTime = tripTime;
		this.tariffId = tariffId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.bookingOid = bookingOid;
		this.couponFare = couponFare;
		this.tripType = tripType;
		this.extraCharge = extraCharge;
		

		tariffPrefs = context.getSharedPreferences("TariffPref",
				Context.MODE_PRIVATE);
		
		loginPrefs = context.getSharedPreferences("LoginPref",
				Context.MODE_PRIVATE);
		
		companyId = loginPrefs.getString("CompanyID", "");
		organizationId = loginPrefs.getString("OrganzId", "");
		userId = loginPrefs.getString("UserOID", "");
		tokenId = loginPrefs.getString("TokenID", "");		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		noButton = (TextView) rootView.findViewById(R.id.tv_no);
		yesButton = (TextView) rootView.findViewById(R.id.tv_yes);

		tripSubmitter = new TripAlertSender();

		customerPrefs = getActivity().getSharedPreferences(
				"CustomerDetailsPref", Context.MODE_PRIVATE);

		customerEditor = customerPrefs.edit();
		
		noButton.setOnClickListener(TripEndAlertDialog.this);
		yesButton.setOnClickListener(TripEndAlertDialog.this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_no:

			getDialog().dismiss();

			break;

		case R.id.tv_yes:

			Intent i = new Intent(context, MeterDistanceCalcService.class);
			// Stops each distance-calculation service in turn. stopService has no effect on a
			// service that is not running.
			context.stopService(i);

			Intent packageDistIntent = new Intent(context,
					PackageDistanceCalcService.class);
			context.stopService(packageDistIntent);

			Intent osDistIntent = new Intent(context,
					OSDistanceCalcService.class);
			context.stopService(osDistIntent);

			// Missing duration and waiting time read as "00:00".
			durationText = tariffPrefs.getString("Duration", "00:00");
			waitingTimeText = tariffPrefs.getString("WaitingTime", "00:00");
			
			// fares are stored as the raw bits of a double
			totalWaitFare = Double.longBitsToDouble(tariffPrefs.getLong("TotalWaitFare", 0));
			
			totalKmText = tariffPrefs.getString("TotalKmStr", "0.0");

			// A missing fare key gives longBitsToDouble(0), which is 0.0.
			totalFare = Double.longBitsToDouble(tariffPrefs.getLong("TotalFare", 0));
			totalRideFare = Double.longBitsToDouble(tariffPrefs.getLong("TotalRideFareStr", 0));
			
			// The "##.##" pattern keeps at most two decimals and drops trailing zeros: 123.456
			// becomes "123.46" and 120.0 becomes "120".
			String fareStr = new DecimalFormat("##.##").format(totalFare);
			String couponFareStr = new DecimalFormat("##.##").format(couponFare);
			String waitFareStr = new DecimalFormat("##.##").format(totalWaitFare);
			String rideFareStr = new DecimalFormat("##.##").format(totalRideFare);
			String extraChargeStr = new DecimalFormat("##.##").format(extraCharge);
			
			String tripIdVal = "TripID - "+tripId;
			String totalKmVal = "Kms - "+totalKmText;
			String fareVal = "Fare - Rs."+fareStr;
			
			endPrefs = getActivity().getSharedPreferences("TripEndDetails", Context.MODE_PRIVATE);
			endEditor = endPrefs.edit();
			// Stores text such as "TripID - 42, Kms - 12.5, Fare - Rs.350", using the fare before
			// the coupon and extra charge are applied.
			endEditor.putString("tripEndVal", tripIdVal+", "+totalKmVal+", "+fareVal);
			endEditor.commit();
			
			
			Double totExtraFare = totalWaitFare + totalRideFare;
			// The remainder after wait and ride fares: a total of 500 with wait 40 and ride 400
			// gives 60.
			Double driverBatta = totalFare - totExtraFare;
			
			String batta = new DecimalFormat("##.##").format(driverBatta);
			
			// Final payable amount: e.g. 500 - 60 coupon + 20 extra charge = 460, which
			// replaces fareStr.
			totalFare = totalFare - couponFare;
			totalFare = totalFare + extraCharge;
			fareStr = new DecimalFormat("##.##").format(totalFare);
			
			
			
			// fareStr now holds the final payable amount, while batta and rideFareStr remain
			// pre-coupon parts.
			tripSubmitter.submitTrip(context, tripId, imei, tripDate, tripTime,
					tariffId, durationText, totalKmText, fareStr, latitude, longitude, bookingOid, waitingTimeText,batta,totalWaitFare,couponFare,companyId,rideFareStr,userId,tokenId,organizationId,extraCharge);

			// Drops every customer detail once the trip has been submitted.
			customerEditor.clear();
			customerEditor.commit();

			FragmentManager fm = getActivity().getSupportFragmentManager();
			TripSummaryDialog tripEndDialog = new TripSummaryDialog();
			// The back key and outside taps won't close the summary; its OK handler dismisses it.
			tripEndDialog.setCancelable(false);
			
			tripEndDialog.setSummaryData(totalKmText, waitingTimeText,
					batta, fareStr,couponFareStr, bookingOid,waitFareStr,tripType,rideFareStr,extraChargeStr);
		
			// The summary is shown through the host activity's fragment manager before this dialog
			// closes.
			tripEndDialog.show(fm, "TripEndDialog");
			getDialog().dismiss();

			break;

		default:
			break;
		}

	}

}
