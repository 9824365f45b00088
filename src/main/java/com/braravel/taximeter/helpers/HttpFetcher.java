package com.braravel.taximeter.helpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Fetches a URL over HTTP GET and returns the body with backslashes removed and its first and last
 * characters dropped, as for a JSON-encoded string like "\"ok\"" becoming ok.
 */
public class HttpFetcher {
	String response;
	byte[] buffer;
	public String fetch(String url) {
		buffer = new byte[1024];
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			HttpResponse httpResponse = client.execute(request);
			InputStream in = httpResponse.getEntity().getContent();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int count = 0;
			// Copies the body in 1024-byte chunks until end of stream.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			client.getConnectionManager().shutdown();
			response = new String(out.toByteArray());
			// Strip escape backslashes and the surrounding quote characters
			response = response.replace("\\", "");
			// A body shorter than two characters throws here, and the catch returns null.
			response = response.substring(1, response.length() - 1);
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}
		// On any failure this returns null.
		return response;
	}
}
