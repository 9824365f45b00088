/*
 * Fetches a driver's balance and payment history and hands them to BalanceHistoryActivity.
 * onPreExecute shows a "Loading" dialog. fetch reads and strips the reply on the background
 * thread. handleResult splits the reply on "##" into a balance part and a list part, where "0"
 * marks that part as empty. A list leads to showHistory, which also gets the balance; a balance
 * alone leads to showBalance; otherwise showNoRecord is called. A parse error shows "Try again.",
 * and the dialog is dismissed after whichever path runs.
 */
package com.braravel.taximeter.network;

import android.app.AlertDialog;
import android.os.AsyncTask;

import com.braravel.taximeter.dialog.BalanceHistoryActivity;
import com.braravel.taximeter.dialog.TaskProgressDialog;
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

/**
 * Fetches the balance and transaction history to show in the balance
 * screen(activity)
 * 
 */
public class BalanceHistoryTask extends AsyncTask {

	BalanceHistoryActivity activity;
	List amounts;
	List dates;
	List walletTypes;
	TaskProgressDialog progressDialog;
	String url;
	byte[] buffer;
	String rawResponse;
	String result;
	/**
	 * Set from the last row of the balance Table. It stays null when the balance part is "0", and
	 * that null is then passed to showHistory.
	 */
	String payAmount;

	public BalanceHistoryTask(BalanceHistoryActivity activity) {

		this.activity = activity;
	}

	protected String fetch(String... args) {

		url = args[0];
		buffer = new byte[1024];
		InputStream inputStream = null;

		int count;
		ByteArrayOutputStream outputStream;

		try {

			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			inputStream = response.getEntity().getContent();
			outputStream = new ByteArrayOutputStream();

			while ((count = inputStream.read(buffer)) != -1) {

				outputStream.write(buffer, 0, count);
				rawResponse = new String(outputStream.toByteArray());

			}
			inputStream.close();
			httpClient.getConnectionManager().shutdown();
			result = rawResponse;
			result = result.replace("\\", "");

			// Drops the outer quote characters left after the backslashes are removed, as in the
			// other tasks.
			result = result.substring(1, result.length() - 1);

		}

		catch (Exception e) {

			e.printStackTrace();
		}
		return result;
	}

	protected void handleResult(String resultString) {

		super.onPostExecute(resultString);

		amounts = new ArrayList();
		dates = new ArrayList();
		walletTypes = new ArrayList();
		try {

			// The reply has the form balance##list, so "0##0" ends in showNoRecord. A reply
			// without "##" has no parts[1], and a null reply fails at split; both go to the catch.
			String[] parts = resultString.split("##");
			String balance = parts[0];

			String list = parts[1];

			if (!balance.equals("0")) {

				JSONObject json = new JSONObject(balance);
				JSONArray jArray = json.getJSONArray("Table");
				for (int i = 0; i < jArray.length(); i++) {

					JSONObject payObject = jArray.getJSONObject(i);

					payAmount = payObject.getString("PayAmount");

				}

			}

			if (!list.equals("0")) {

				JSONObject jsonObject = new JSONObject(list);

				JSONArray jsonArray = jsonObject.getJSONArray("Table1");

				for (int i = 0; i < jsonArray.length(); i++) {

					JSONObject row = jsonArray.getJSONObject(i);
					String paymentDate = row.getString("PaymentDate");
					String amount = row.getString("PayAmount");
					String walletTypeId = row.getString("WalletTypeID");
					// PaymentDate is split on spaces, and only the first three pieces (date, time,
					// AM/PM marker) are rejoined to match inPattern; any further pieces are
					// dropped.
					String[] dateParts = paymentDate.split(" ");
					String inPattern = "MM/dd/yyyy hh:mm:ss a";
					String outPattern = "EEE dd MMM yyyy, hh:mm a";
					SimpleDateFormat sdf = new SimpleDateFormat(inPattern,
							Locale.ENGLISH);
					String bookingDate = dateParts[0] + " " + dateParts[1] + " "
							+ dateParts[2];
					Date paidAt = sdf.parse(bookingDate);
					// The same formatter is switched to the output pattern after parsing, so parse
					// and format share one locale.
					sdf.applyPattern(outPattern);
					String date = sdf.format(paidAt);
					// Turns the space after the weekday into a comma, so the text starts like
					// "EEE,dd MMM yyyy".
					date = date.replaceFirst(" ", ",");

					// The three lists stay index-aligned, one entry per row, which showHistory
					// relies on.
					amounts.add(amount);
					dates.add(date);
					walletTypes.add(walletTypeId);

				}

				activity.showHistory(amounts, dates, walletTypes, payAmount);

			}

			else if (!balance.equals("0")) {

				activity.showBalance(payAmount);
			}

			else {
				activity.showNoRecord();

			}

		}

		catch (Exception e) {

			e.printStackTrace();
			MessageDialog messageDialog = new MessageDialog();
			messageDialog.showMessage(new AlertDialog.Builder(activity),
					"Try again.");

		}

		// Dismissed after the activity callbacks, so the dialog stays up while the screen is being
		// filled.
		progressDialog.dismiss();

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
		progressDialog = new TaskProgressDialog(activity, this, "Loading");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

}
