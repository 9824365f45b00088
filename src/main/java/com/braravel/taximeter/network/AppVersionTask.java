/*
 * Fetches the driver app version from the server and passes it to MainActivity.checkAppVersion.
 * fetch reads the body on the background thread, removes backslashes and drops the outer
 * characters. handleResult parses a "Table" array and keeps the DriverAppVersion of the last row.
 * No dialog is shown, and null replies, empty replies and parse errors produce nothing visible.
 */
package com.braravel.taximeter.network;

import android.os.AsyncTask;

import com.braravel.qsonlinemeter.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppVersionTask extends AsyncTask {

	String url;
	MainActivity activity;
	String rawResponse;
	String result;
	/**
	 * The 1024-byte chunk buffer for reading the body, kept as a field.
	 */
	byte[] buffer=new byte[1024];

	public AppVersionTask(MainActivity activity) {
		this.activity = activity;

	}

	protected String fetch(String... args) {

		url = args[0];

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
				rawResponse = new String(outputStream
						.toByteArray());

			}
			inputStream.close();
			httpClient.getConnectionManager().shutdown();
			result = rawResponse;
			result = result.replace("\\", "");

			result = result.substring(1, result.length() - 1);

		} catch (Exception e) {

			e.printStackTrace();
		}
		// The catch does not reset result, so a failure returns whatever it already held, which is
		// null on a fresh task.
		return result;
	}

	protected void handleResult(String resultString) {

		super.onPostExecute(resultString);

		result = resultString;
		if (result != null && result.length() != 0) {

			try {

				JSONObject json = new JSONObject(result);

				
				JSONArray jArray = json.getJSONArray("Table");

				String appVersion = "";

				// Each row overwrites appVersion, so the last row wins; an empty table still calls
				// checkAppVersion, with an empty string.
				for (int i = 0; i < jArray.length(); i++) {

					JSONObject row = jArray.getJSONObject(i);
					appVersion = row.getString("DriverAppVersion");
				}

				// A null activity skips the callback instead of throwing.
				if (activity != null) {
					activity.checkAppVersion(appVersion);
				}

				

			} catch (Exception e) {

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

	}

}
