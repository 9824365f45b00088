/*
 * Loads a driver's past trips. download fetches the URL on a worker thread and trims the reply to
 * JSON object text. parseTrips reads each record of its "Table" array into parallel lists,
 * reformats each trip's date and time, sums the amounts and hands everything to
 * TripHistoryActivity.showTrips. A progress dialog opened in onPreExecute stays up until
 * parseTrips finishes. A null result shows the no-record view plus a retry message, while a bad
 * record shows only the retry message.
 */
package com.braravel.taximeter.network;

import android.app.AlertDialog;
import android.os.AsyncTask;

import com.braravel.taximeter.dialog.TaskProgressDialog;
import com.braravel.taximeter.dialog.TripHistoryActivity;
import com.braravel.taximeter.helpers.MessageDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class TripHistoryTask extends AsyncTask
{
	byte[] buffer;
	TripHistoryActivity activity;
	String url, tripCount;
	String result;
	List tripIds, amounts, distances, durations, bookingIds, dates;
	String response;
	/**
	 * The sum of every trip amount in this reply; it starts at zero once per task, and an
	 * AsyncTask instance can be executed only once.
	 */
	double totalAmount = 0;
	TaskProgressDialog loadingDialog;
	
	
	public TripHistoryTask(TripHistoryActivity activity)
	{
		super();
		this.activity = activity;
	}
	
	protected String download(String... params)
	{
		url = params[0];
		
		buffer = new byte[1024];
		
		try
        {
        	HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(new HttpGet(url));
			InputStream is = response.getEntity().getContent();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			int bytesread = 0;
			
			while((bytesread = is.read(buffer)) != -1)
			{
				bos.write(buffer, 0, bytesread);
				// The string is rebuilt after each read, so after the loop it holds the full
				// reply; if the request throws before this point, result stays null.
				this.response = new String (bos.toByteArray());
				
			}
			is.close();
			client.getConnectionManager().shutdown();
			//remove escape sequences from string
			result = this.response.replace("\\", "");
			//drop the first and last character
			result = result.substring(1, result.length()-1);
        }
        catch (Exception e) 
        {
			e.printStackTrace();
		}

		// For a reply of "{\"Table\":[]}" wrapped in quotes, the two steps above leave
		// {"Table":[]}. Any exception in them leaves result null.
		return result;
	}
	
	protected void parseTrips(String res)
	{
		super.onPostExecute(res);
		// Reset on each call; all six lists get one entry per trip in the same order.
		tripIds = new ArrayList();
		 amounts = new ArrayList();
		 distances = new ArrayList();
		 durations = new ArrayList();
		 bookingIds = new ArrayList();
		 dates = new ArrayList();
		
		try
		{
			if(res != null)
			{
				JSONObject json = new JSONObject(res);
				JSONArray trips = json.getJSONArray("Table");
				// The record count as text, which is handed to showTrips alongside the lists.
				tripCount = String.valueOf(trips.length());
				
				for(int i = 0; i < trips.length(); i++)
				{
					JSONObject jsonObject = trips.getJSONObject(i);
					String tripId = jsonObject.getString("TripID");
					String amount = jsonObject.getString("Amount");
					String distance = jsonObject.getString("Distance");
					String duration = jsonObject.getString("Duration");
					String bookingId = jsonObject.getString("BookingID");
					String date = jsonObject.getString("Date");
					String time = jsonObject.getString("Time");
					
					//split date
					String[] dateArray = date.split(" ");
					
					// Only the part of Date before its first space is kept and joined to Time, so
					// the parse below expects month/day/year followed by hours:minutes.
					String dateTime = dateArray[0] + " " + time;
					
					SimpleDateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm", Locale.ENGLISH);
					Date convertedDate = inputFormat.parse(dateTime);
					
					// Locale.ENGLISH fixes the weekday and month names whatever the device
					// language is.
					SimpleDateFormat outputFormat = new SimpleDateFormat("EEE dd MMM yyyy, hh:mm a", Locale.ENGLISH);
					String outputText = outputFormat.format(convertedDate);
					// Only the first space, the one after the weekday name, becomes a comma, so
					// the weekday and the day number end up joined by a comma with no space.
					outputText = outputText.replaceFirst(" ", ",");
					
					tripIds.add(tripId);
					amounts.add(amount);
					distances.add(distance);
					durations.add(duration);
					bookingIds.add(bookingId);
					// parseDouble throws on an amount that is not a number, which sends the whole
					// reply to the catch, so no trips are shown.
					totalAmount += Double.parseDouble(amount);
					dates.add(outputText);
				}	
				
				activity.showTrips(tripIds, amounts, distances, durations, bookingIds, tripCount, totalAmount, dates);
			}		
			else
			{
				// A null result means the download failed, so the retry message is shown as well.
				activity.showNoRecord();
				new MessageDialog().showMessage(new AlertDialog.Builder(activity), "Try again.");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			new MessageDialog().showMessage(new AlertDialog.Builder(activity), "Try again.");
		}
		
		// Placed after the try so the dialog closes on success, on a null result and after an
		// exception in parsing.
		loadingDialog.dismiss();
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		return download((String[]) params);
	}
	
	@Override
	protected void onPostExecute(Object result) 
	{
		parseTrips((String)result);
	}

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		
		// Not cancelable, so the screen stays blocked until parseTrips dismisses the dialog.
		loadingDialog = new TaskProgressDialog(activity, this, "Loading");
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}
}
