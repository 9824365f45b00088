/*
 * Downloads the package list on its own thread and passes spinner labels to the booking screen.
 * The body is read through the booking's shared readBuffer into responseBody, unwrapped into
 * packageResponse and split on "##". The first part's "Table" array then becomes one label per
 * package, after a placeholder entry. Network and parse failures are only printed.
 */
package com.braravel.selfbooking;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/** fetches the package list from the server on a background thread */
class PackageLoader implements Runnable{
	
	private final String packageUrl;
	final SelfBooking booking;
	
	PackageLoader(SelfBooking selectedBooking, String url) {
		booking = selectedBooking;
		packageUrl = url;
	}

	public void run() {
		try{
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(packageUrl);
			HttpResponse responseGet =  httpClient.execute(httpGet);					
			InputStream content =responseGet.getEntity().getContent();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			
			int readcount;
			while((readcount = content.read(booking.readBuffer)) != -1){
				output.write(booking.readBuffer,0,readcount);
				// After each chunk, responseBody is rebuilt from all the bytes read so far, so
				// after the loop it holds the whole body.
				booking.responseBody= new String(output.toByteArray());				
			}
			content.close();
			httpClient.getConnectionManager().shutdown();
			
			booking.packageResponse=booking.responseBody;	
			booking.packageResponse = booking.packageResponse.replace("\\", "");
			// The body arrives as a quoted string with escaped quotes; dropping the backslashes
			// and then the first and last characters turns it into bare JSON such as {"Table":[]}.
			// A body shorter than two characters makes substring throw, and the catch above
			// handles it.
			booking.packageResponse = booking.packageResponse.substring(1,booking.packageResponse.length()-1);
			
		}catch(Exception e){
    		e.printStackTrace();    		
    	}
	
		if(booking.packageResponse == null || booking.packageResponse.length()==0){
			
		}else{
			booking.packageLabels = new ArrayList();
			booking.packageList = new ArrayList();
			booking.packageLabels.add(" -- Select Package --");
			String mainMessageParts[] = booking.packageResponse.split("##");
			try{
				// For a first part of "0", no JSON is parsed and only the placeholder reaches the
				// spinner.
				if(!mainMessageParts[0].equals("0")){
				JSONObject jPackageList = new JSONObject(mainMessageParts[0]);
				JSONArray jPackage = jPackageList.getJSONArray("Table");
				for (int k=0; k<jPackage.length();k++){	
					JSONObject packageObject = jPackage.getJSONObject(k);
					String hours = packageObject.getString("Hours");
					String kms = packageObject.getString("KMs");
					// Hours "4" and KMs "40" give the label "4 Hrs - 40 Kms".
					booking.packageLabels.add(hours+" Hrs - "+kms+" Kms");				
				}				
			  }
		      booking.showPackages(booking.packageLabels);
			}catch(Exception e){
				e.printStackTrace();
			}
		}							
	}
}
