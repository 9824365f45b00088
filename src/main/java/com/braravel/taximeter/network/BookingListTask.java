/*
 * Downloads a driver's booking list off the UI thread and turns each record of the reply's "Table"
 * array into one entry in each of a set of parallel lists, which are handed to a BookingCallback
 * adapter on the list view. doInBackground runs download on a worker thread with the URL passed to
 * execute. onPostExecute then runs populateList on the UI thread. Every list is rebuilt for each
 * reply and filled in the same order, so index i in each one belongs to the same booking. An
 * empty, missing or unreadable reply hides the list instead.
 */
package com.braravel.taximeter.network;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import com.braravel.qsonlinemeter.HomeActivity;
import com.braravel.taximeter.adapter.BookingCallback;
import com.braravel.taximeter.helpers.HttpFetcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches customer bookings from server
 *
 */
public class BookingListTask extends AsyncTask
{
	
	private String url;
	/**
	 * Not used in the request here; both are only passed through to the adapter.
	 */
	String userOid, tokenId;

	private String response;
	private HomeActivity activity;
	ListView listView;
	/**
	 * Entry i of every list belongs to the i-th record of the reply, so each list must get exactly
	 * one add per record or the rows shift out of step.
	 */
	private List bookingIds, customerNames, customerNumbers, fromPlaces, toPlaces, driverDistances, customerLats, customerLongs,
				tariffTypes, carTypes, kms, hours, dayStartFares, amounts, addtDayFares, addtNightFares, waitingFares,
				minKms, couponCodes, toLats, toLngs, rideCharges, landmarks, addtHours, driverBattas;
	
	/**
	 * Only stores references; nothing is fetched until execute is called.
	 */
	public BookingListTask(HomeActivity activity, ListView view, String userOid, String tokenId)
	{
		this.activity = activity;
		this.listView = view;
		this.userOid = userOid;
		this.tokenId = tokenId;
	}
	
	
	/**
	 * Uses only params[0]. It runs on the worker thread, so it touches no views, and whatever
	 * HttpFetcher returns, null included, is passed on unchanged.
	 */
	protected String download(String... params)
	{
		url = params[0];
		HttpFetcher httpFetcher = new HttpFetcher();
		response = httpFetcher.fetch(url);
		return response;
	}
	
	protected void populateList(String res)
	{
		super.onPostExecute(res);
		
		try 
		{
			// A null covers a fetch that produced nothing and an empty string covers an empty
			// reply; either one hides the list.
			if(res == null || res.isEmpty())
			{
				listView.setVisibility(View.INVISIBLE);
			}
			else
			{
				// New lists are made for each reply so that rows from an earlier call never mix
				// in.
				bookingIds = new ArrayList();
				customerNames = new ArrayList();
				customerNumbers = new ArrayList();
				fromPlaces = new ArrayList();
				toPlaces = new ArrayList();
				driverDistances = new ArrayList();
				customerLats = new ArrayList();
				customerLongs = new ArrayList();
				toLats = new ArrayList();
				toLngs = new ArrayList();
				carTypes = new ArrayList();
				tariffTypes = new ArrayList();
				minKms = new ArrayList();
				dayStartFares = new ArrayList();
				addtDayFares = new ArrayList();
				addtNightFares = new ArrayList();
				waitingFares = new ArrayList();
				amounts = new ArrayList();
				hours = new ArrayList();
				kms = new ArrayList();
				couponCodes = new ArrayList();
				rideCharges = new ArrayList();
				landmarks = new ArrayList();
				addtHours = new ArrayList();
				driverBattas = new ArrayList();
				
				JSONObject json = new JSONObject(res);
				// getJSONArray throws if "Table" is missing or is not an array, which lands in the
				// catch and hides the list.
				JSONArray jsonArray = json.getJSONArray("Table");
				
				for(int i = 0; i < jsonArray.length(); i++)
				{
					// Each record must carry every key read below, because getString throws on a
					// missing one, so one incomplete record sends the whole reply to the catch
					// instead of skipping just that row.
					JSONObject object = jsonArray.getJSONObject(i);
					
					//get all required fields
					String bookingId = object.getString("BookingID");
					
					String customerName = object.getString("CustomerName");
					String customerNo = object.getString("CustomerNo");
					String fromPlace = object.getString("FromPlace");
					String toPlace = object.getString("ToPlace");
					String driverDistance = object.getString("DriverDistance");
					String customerLat = object.getString("CustomerLat");
					String customerLong = object.getString("CustomerLong");
					
					String carType = object.getString("CarType");
					String tariffType = object.getString("TariffType");
					String minKm = object.getString("MinKm");
					String dayStartFare = object.getString("DayStartFare");
					String addtDayFare = object.getString("AddtDayFare");
					String addtNightFare = object.getString("AddtNightFare");
					String waitingFare = object.getString("WaitingFare");
					String amount = object.getString("Amount");
					
					String hour = object.getString("Hours");
					String km = object.getString("KMs");
					
					String couponCode = object.getString("CouponCode");
					String rideCharge = object.getString("RideCharge");
					
					String landmark = object.getString("Landmark");
					
					String additionalHrs = object.getString("AddtHours");
					String driverBatta = object.getString("DriverBatta");
					
					
					// A JSON null read through getString comes back as the text "null", so it is
					// blanked here for display; only the name, the number and toPlace are blanked,
					// and the other fields keep "null" as text.
					if(customerName.equals("null"))
					{
						customerName = "";
					}
					if(customerNo.equals("null"))
					{
						customerNo = "";
					}
					// Both branches push "0.0" defaults so toLats and toLngs stay
					// aligned with the other lists whether or not a destination is set.
					if(toPlace.equals("null"))
					{
						toPlace = "";
						toLats.add("0.0");
						toLngs.add("0.0");
					}
					else
					{
						toLats.add("0.0");
						toLngs.add("0.0");
					}
					
					//add to list
					bookingIds.add(bookingId);
					
					customerNames.add(customerName);
					customerNumbers.add(customerNo);
					fromPlaces.add(fromPlace);
					toPlaces.add(toPlace);
					driverDistances.add(driverDistance);
					customerLats.add(customerLat);
					customerLongs.add(customerLong);
					
					carTypes.add(carType);
					tariffTypes.add(tariffType);
					minKms.add(minKm);
					dayStartFares.add(dayStartFare);
					addtDayFares.add(addtDayFare);
					addtNightFares.add(addtNightFare);
					waitingFares.add(waitingFare);
					amounts.add(amount);
					
					hours.add(hour);
					kms.add(km);
					
					couponCodes.add(couponCode);
					rideCharges.add(rideCharge);
					landmarks.add(landmark);
					addtHours.add(additionalHrs);
					driverBattas.add(driverBatta);
				}
				
				//populate list
				BookingCallback callback = new BookingCallback(activity, listView, bookingIds, customerNames, customerNumbers,
						fromPlaces, toPlaces, driverDistances, customerLats, customerLongs, carTypes, tariffTypes, 
						minKms, dayStartFares, addtDayFares, addtNightFares, waitingFares, amounts, hours, kms, couponCodes,
						toLats, toLngs, rideCharges, userOid, tokenId, landmarks, addtHours, driverBattas);
				listView.setAdapter(callback);
				// Making the list visible again is needed because an earlier empty or failed reply
				// may have hidden it.
				listView.setVisibility(View.VISIBLE);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// An unreadable reply hides the list, as an empty one does, rather than leaving old bookings up.
			listView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		return download((String[]) params);
	}
	
	/**
	 * Runs on the UI thread, which is why all view work sits in populateList and not in download.
	 */
	@Override
	protected void onPostExecute(Object result) 
	{
		populateList((String)result);
	}
	
	/**
	 * Only calls super, so this task shows no progress dialog while it loads.
	 */
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
	}
}
