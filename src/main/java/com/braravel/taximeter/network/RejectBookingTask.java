/*
 * Sends a booking rejection by HTTP GET and updates the home screen from the reply. Unlike the
 * accept task, fetch returns the raw body without stripping it. handleResult parses the body as a
 * JSON object whose "RejectDriverBookingsResult" is "1" for rejected, "2" for already accepted and
 * anything else for failure. On success it stops the ringtone, sets IsShowList in the "LoginPref"
 * preferences and hides the booking list. onPreExecute shows a non-cancelable "Processing" dialog
 * that handleResult dismisses first.
 */
package com.braravel.taximeter.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.braravel.qsonlinemeter.HomeActivity;
import com.braravel.taximeter.helpers.MessageDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Rejects the booking or order and notify the same to the server
 * 
 */
public class RejectBookingTask extends AsyncTask {

	com.braravel.taximeter.dialog.TaskProgressDialog progressDialog;
	String result;
	HomeActivity activity;
	SharedPreferences loginPrefs;
	SharedPreferences.Editor loginEditor;
	AlertDialog.Builder alertBuilder;
	ListView bookingList;
	String url;
	/**
	 * The ringtone passed in by the caller; it is stopped only when the rejection succeeds.
	 */
	Ringtone ringtone;

	public RejectBookingTask(HomeActivity activity, ListView bookingList,
			Ringtone ringtone) {

		this.activity = activity;
		alertBuilder = new AlertDialog.Builder(activity);
		this.bookingList = bookingList;
		this.ringtone = ringtone;
		loginPrefs = activity.getSharedPreferences("LoginPref",
				Context.MODE_PRIVATE);
		loginEditor = loginPrefs.edit();

	}

	protected String fetch(String... args) {

		url = args[0];
		InputStream inputStream = null;
		byte[] buffer = new byte[1024];
		int count;
		ByteArrayOutputStream outputStream;

		try {

			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			inputStream = httpResponse.getEntity().getContent();
			outputStream = new ByteArrayOutputStream();

			while ((count = inputStream.read(buffer)) != -1) {

				outputStream.write(buffer, 0, count);
				result = new String(outputStream.toByteArray());

			}
			inputStream.close();
			httpClient.getConnectionManager().shutdown();

		} catch (Exception e) {

			e.printStackTrace();
		}
		// After an exception, result holds the text read so far, or null if nothing was read;
		// partial text then fails JSON parsing and shows "Try again!".
		return result;

	}

	protected void handleResult(String resultString) {

		super.onPostExecute(resultString);
		progressDialog.dismiss();
		// A null or empty body counts as a failed confirmation, with no parsing attempted.
		if (resultString == null || resultString.length() == 0) {

			MessageDialog messageDialog = new MessageDialog();
			messageDialog.showMessage(alertBuilder,
					"Confirmation failed!.Try again.");
		}

		else {
			try {

				JSONObject json = new JSONObject(resultString);

				// For example {"RejectDriverBookingsResult":"1"} takes the success branch; a
				// missing key throws and goes to the catch.
				String answer = json.getString("RejectDriverBookingsResult");

				if (answer.equals("1")) {

					ringtone.stop();

					// Stored and committed before the list is hidden, so the flag persists even if
					// the view change is lost.
					loginEditor.putBoolean("IsShowList", true);
					loginEditor.commit();

					// INVISIBLE hides the list but keeps its layout space.
					bookingList.setVisibility(View.INVISIBLE);

					Toast.makeText(activity, "Rejected successfully",
							Toast.LENGTH_LONG).show();

				}

				else if (answer.equals("2")) {

					MessageDialog messageDialog = new MessageDialog();
					messageDialog
							.showMessage(alertBuilder, "Already Accepted !");
				}

				else {

					MessageDialog messageDialog = new MessageDialog();
					messageDialog.showMessage(alertBuilder, "Rejected failed!");

				}

			} catch (Exception e) {

				MessageDialog messageDialog = new MessageDialog();
				messageDialog.showMessage(alertBuilder, "Try again!");

				e.printStackTrace();
			}

		}

	}

	@Override
	protected Object doInBackground(Object... params) {

		return fetch((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {

		handleResult((String) result);
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();

		// Non-cancelable, so the dialog stays until handleResult dismisses it.
		progressDialog = new com.braravel.taximeter.dialog.TaskProgressDialog(activity, this, "Processing");
		progressDialog.setCancelable(false);
		progressDialog.show();

	}

}
