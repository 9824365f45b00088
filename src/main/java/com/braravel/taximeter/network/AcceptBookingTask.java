/*
 * Sends a booking acceptance to the server by HTTP GET on a background thread and turns the reply
 * into user feedback and listener calls. onPreExecute runs on the UI thread and shows a
 * non-cancelable progress dialog and builds the alert builder. doInBackground passes the URL to
 * fetch, and onPostExecute hands the stripped reply to handleResult, which dismisses the dialog
 * before anything else. Replies "1", "2" and "0" mean accepted, already accepted and try again.
 * For book type "1", any other reply is read as a package table and stored in the "PackageInfo"
 * preferences.
 */
package com.braravel.taximeter.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.braravel.qsonlinemeter.HomeActivity;
import com.braravel.taximeter.adapter.BookingCallback;
import com.braravel.taximeter.dialog.TaskProgressDialog;
import com.braravel.taximeter.helpers.MessageDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accepts the booking or order and shows the result to the user
 * 
 */
public class AcceptBookingTask extends AsyncTask {

	private BookingCallback listener;
	private String response;
	private AlertDialog.Builder alertBuilder;
	List items;
	List otherItems;
	List extraItems;
	private TaskProgressDialog progressDialog;
	private HomeActivity activity;
	private Bundle extras;
	private int position;
	private String bookType;
	/**
	 * Holds PackSize, PackStatus and the indexed PackHour, PackKm and PackAmount keys; only
	 * handleResult writes them, and only for book type "1".
	 */
	SharedPreferences packPrefs;
	SharedPreferences.Editor packEditor;

	public AcceptBookingTask(HomeActivity activity, BookingCallback listener,
			Bundle extras, int position, String bookType) {

		this.activity = activity;
		this.listener = listener;
		this.extras = extras;
		this.position = position;
		this.bookType = bookType;
		packPrefs = activity
				.getSharedPreferences("PackageInfo", Context.MODE_PRIVATE);
		packEditor = packPrefs.edit();

	}

	/**
	 * args[0] is the URL. The whole body is read, backslashes are removed and the first and last
	 * characters are dropped. Any exception gives null, including an empty body, which leaves
	 * response null so the replace throws.
	 */
	protected String fetch(String... args) {

		String url = args[0];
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
				// The string is rebuilt from all bytes so far after each chunk, so the last pass
				// holds the full body, decoded with the platform default charset.
				response = new String(outputStream.toByteArray());
			}
			inputStream.close();
			httpClient.getConnectionManager().shutdown();

			response = response.replace("\\", "");
			// Drops the outer quotes: a body "1" in quotes becomes 1, and a quoted
			// {\"Table\":[...]} becomes {"Table":[...]} once the backslashes are gone.
			response = response.substring(1, response.length() - 1);

		} catch (Exception e) {

			e.printStackTrace();
			response = null;
		}
		return response;
	}

	protected void handleResult(String resultString) {

		super.onPostExecute(resultString);
		progressDialog.dismiss();
		// Null means fetch failed; this branch only shows a message and calls neither listener
		// method.
		if (resultString == null) {
			MessageDialog messageDialog = new MessageDialog();
			messageDialog.showMessage(alertBuilder,
					"Confirmation failed!.Try again.");
		}

		else {

			try {

				otherItems = new ArrayList();
				items = new ArrayList();
				extraItems = new ArrayList();

				// Book type "1" can also return a package table, which replaces the stored package
				// list.
				if (bookType.equals("1")) {

					if (resultString.equals("1")) {

						// The answer "1" with bookType "1" marks that no package data came with the
						// booking.
						packEditor.putString("PackStatus", "0");
						packEditor.commit();

						Toast.makeText(activity, "Accepted successfully",
								Toast.LENGTH_LONG).show();
						listener.onBookingAccepted(extras, position);
					}

					else if (resultString.equals("2")) {

						MessageDialog messageDialog = new MessageDialog();
						messageDialog.showMessage(alertBuilder,
								"Already Accepted!");
						listener.onBookingFailed();
					}

					else if (resultString.equals("0")) {

						MessageDialog messageDialog = new MessageDialog();
						messageDialog.showMessage(alertBuilder, "Try Again!");
						listener.onBookingFailed();
					}

					else {

						// Any answer other than 1, 2 or 0 is read as JSON holding a "Table" array.
						// Invalid JSON lands in the catch, which shows "Try Again!".
						JSONObject json = new JSONObject(resultString);

						JSONArray jArray = json.getJSONArray("Table");

						// Old rows are removed using the previous PackSize, so a shorter new table
						// leaves no stale keys: with 5 stored rows and 3 new ones, rows 3 and 4
						// would otherwise remain.
						int size = packPrefs.getInt("PackSize", 0);
						if (size > 0) {

							for (int i = 0; i < size; i++) {

								packEditor.remove("PackHour" + i);
								packEditor.remove("PackKm" + i);
								packEditor.remove("PackAmount" + i);

							}
							packEditor.putInt("PackSize", 0);
							packEditor.commit();
						}

						for (int i = 0; i < jArray.length(); i++) {

							JSONObject row = jArray.getJSONObject(i);

							// A row without Hours, KMs or Amount throws into the catch, and by
							// then the old rows have already been cleared and committed.
							String hour = row.getString("Hours");
							String km = row.getString("KMs");
							String amount = row.getString("Amount");

							packEditor.putString("PackHour" + i, hour);
							packEditor.putString("PackKm" + i, km);
							packEditor.putString("PackAmount" + i, amount);

						}
						// PackSize tells readers how many indexed keys to read, and PackStatus "1"
						// marks that package data came with this booking.
						packEditor.putInt("PackSize", jArray.length());
						packEditor.putString("PackStatus", "1");
						packEditor.commit();

						Toast.makeText(activity, "Accepted successfully",
								Toast.LENGTH_LONG).show();
						listener.onBookingAccepted(extras, position);

					}
				}

				else {

					// For other book types, any answer outside 1, 2 and 0 shows nothing.
					if (resultString.equals("1")) {

						Toast.makeText(activity, "Accepted successfully",
								Toast.LENGTH_LONG).show();
						listener.onBookingAccepted(extras, position);
					}

					else if (resultString.equals("2")) {

						MessageDialog messageDialog = new MessageDialog();
						messageDialog.showMessage(alertBuilder,
								"Already Accepted!");
						listener.onBookingFailed();

					}

					else if (resultString.equals("0")) {

						MessageDialog messageDialog = new MessageDialog();
						messageDialog.showMessage(alertBuilder, "Try Again!");
						listener.onBookingFailed();
					}

				}
			}

			catch (Exception e) {

				// An answer that is neither 1, 2, 0 nor a package table counts as a failure.
				e.printStackTrace();
				MessageDialog messageDialog = new MessageDialog();
				messageDialog.showMessage(alertBuilder, "Try Again!");
				listener.onBookingFailed();
			}

		}

	}

	@Override
	protected Object doInBackground(Object... params) {

		// The cast needs the array given to execute to be a String[] at runtime; its first element
		// is the URL.
		return fetch((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {

		handleResult((String) result);
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		// Non-cancelable, so the user waits until handleResult dismisses it.
		progressDialog = new TaskProgressDialog(activity, this, "Processing");
		progressDialog.setCancelable(false);
		progressDialog.show();
		// handleResult shows its messages through this builder, so it must exist before the reply
		// arrives; AsyncTask runs onPreExecute before onPostExecute.
		alertBuilder = new AlertDialog.Builder(activity);
	}

}
