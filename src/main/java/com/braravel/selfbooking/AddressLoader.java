package com.braravel.selfbooking;

import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the JSON at url on a background thread and shows the first result's formatted_address;
 * addressView is touched only via runOnUiThread.
 */
class AddressLoader implements Runnable {
	final SelfBooking booking;
	private final TextView addressView;
	private final String url;

	AddressLoader(SelfBooking booking, String url, TextView addressView) {
		this.booking = booking;
		this.url = url;
		this.addressView = addressView;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet getRequest = new HttpGet(url);
			HttpResponse jsonResponse = httpClient.execute(getRequest);
			InputStream content = jsonResponse.getEntity().getContent();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			int length;
			while ((length = content.read(buffer)) != -1) {
				os.write(buffer, 0, length);
				// Rebuilt from every byte read so far, so it holds the whole body once the loop
				// ends; a failed request clears it, so no earlier address is shown again.
				booking.addressResponse = new String(os
						.toByteArray());
			}
			content.close();
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			booking.addressResponse = null;
		}
		// A cleared response or an empty results array throws, leaving lookedUpAddress and the view
		// unchanged.
		try {
			JSONObject resObject = new JSONObject(
					booking.addressResponse);
			JSONArray results = resObject.getJSONArray("results");
			JSONObject address = results.getJSONObject(0);
			booking.lookedUpAddress = address.getString("formatted_address");
			booking.runOnUiThread(new AddressUpdater(this, addressView));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
