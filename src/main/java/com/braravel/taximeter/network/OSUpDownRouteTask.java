/*
 * Requests a route on a worker thread and hands the first route's encoded overview polyline and
 * its first leg's distance text to OSUpDownActivity.drawRoute on the UI thread. download gathers
 * the full HTTP GET reply into a string. parseRoute reads routes[0].overview_polyline.points and
 * routes[0].legs[0].distance.text. Any exception, whether from the network or from a missing key,
 * is only logged, and the map is left unchanged.
 */
package com.braravel.taximeter.network;

import android.os.AsyncTask;

import com.braravel.taximeter.osupdown.OSUpDownActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Do routing for OSUpDown
 * Populate route on map
 *
 */
public class OSUpDownRouteTask extends AsyncTask
{
	String url;
	/**
	 * One buffer serves every read; it caps each read at 1024 bytes, not the total reply.
	 */
	byte [] buffer= new byte[1024];
	String response;
	private OSUpDownActivity activity;

	public OSUpDownRouteTask(OSUpDownActivity activity)
	{
		this.activity = activity;
		
	}

	protected String download(String... params)
	{
		url = params[0];
		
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
			}
			this.response = new String (bos.toByteArray());
			is.close();
			client.getConnectionManager().shutdown();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		// The field is returned, and it stays null when the request throws.
		return response;
	}

	protected void parseRoute(String res)
	{
		super.onPostExecute(res);

		try 
		{
			JSONObject json = new JSONObject(res);
			JSONArray routes = json.getJSONArray("routes");
			// An empty routes array makes this throw, which the catch below only logs.
			JSONObject jsonObject = routes.getJSONObject(0);
			
			// The nested object comes back as JSON text through getString, so it is parsed a
			// second time to reach points.
			String polyline = jsonObject.getString("overview_polyline");
			json = new JSONObject(polyline);
			String routePoints = json.getString("points");
			
			JSONArray legs = jsonObject.getJSONArray("legs");
			jsonObject = legs.getJSONObject(0);
			
			String distance = jsonObject.getString("distance");
			json = new JSONObject(distance);
			String text = json.getString("text");
			
			activity.drawRoute(routePoints, text);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		return download((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) 
	{
		parseRoute((String)result);
	}

}
