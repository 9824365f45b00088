/*
 * Sends the booking request and reports the outcome. onPreExecute shows a progress dialog, and
 * doInBackground reads the whole response of a GET to the given URL. onPostExecute parses the JSON
 * and shows a message: code "1" confirms with an OK button that returns home, "2" reports a coupon
 * error, and "0" or any failure reports a failed booking. Any other code only closes the progress
 * dialog.
 */
package com.braravel.selfbooking;

import android.app.AlertDialog;
import android.os.AsyncTask;

import com.braravel.taximeter.helpers.BookingProgressDialog;
import com.braravel.taximeter.helpers.MessageDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class SelfBookingTask extends AsyncTask{
	
	String requestUrl,responseText;
	String resultParts[];
	byte[] buffer;	
	BookingProgressDialog progressDialog;
	AlertDialog.Builder dialogBuilder;
	SelfBooking booking;
		
	public SelfBookingTask(SelfBooking selectedBooking){
		booking = selectedBooking;
	}

	protected String fetchResponse(String... urls){ 
		
		// Only the first URL is used. On any exception responseText stays null, which showResult
		// treats as a failure.
		requestUrl = urls[0];
    	buffer = new byte[1024];

		try {
			
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(requestUrl);
			HttpResponse responseGet =  client.execute(get);
			InputStream content =responseGet.getEntity().getContent();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			int readcount;
			while((readcount = content.read(buffer)) != -1){

				out.write(buffer,0,readcount);
			}
			content.close();
			client.getConnectionManager().shutdown();
			
			// Once every chunk has been read, the body is decoded with the platform's default
			// charset.
			responseText = new String(out.toByteArray());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	return responseText;
	}
	
	
	 //onpost execute
	protected void showResult(String result) {        
		super.onPostExecute(result);
		 progressDialog.dismiss();
		 dialogBuilder = new AlertDialog.Builder(booking);
		
		 if(result != null){
			try{
	    		JSONObject jsonResult = new JSONObject(result);				
	    		String results = jsonResult.getString("SelfDriverBookingResult");
	    		// The result field holds parts separated by "~", and only the first part is
	    		// checked, so "1~…" counts as a success.
	    		resultParts = results.split("~");
	    		if(resultParts[0].equals("1"))
	    		{
	    			dialogBuilder.setMessage("Booked Successfully ! "); 
    				dialogBuilder.setNeutralButton("OK", new OkClickListener(this));
		   	    	dialogBuilder.show();
	    		}
	    		else if(resultParts[0].equals("2"))
	    		{
	    			MessageDialog messageDialog = new MessageDialog();
	    			messageDialog.showMessage(dialogBuilder,"Coupon Code is Wrong or InValid!");
	    		}
	    		else if(resultParts[0].equals("0"))
	    		{
	    			MessageDialog messageDialog = new MessageDialog();
	    			messageDialog.showMessage(dialogBuilder,"Booking failed!");
	    		}	    			
	    	}catch(Exception e){
	    		// A body that is not JSON, or that lacks SelfDriverBookingResult, ends here and
	    		// shows the retry message.
	    		MessageDialog messageDialog = new MessageDialog();
	    		messageDialog.showMessage(dialogBuilder,"Booking failed ! Try again.");
	    	}
	    }else{
	    	MessageDialog messageDialog = new MessageDialog();
	    	messageDialog.showMessage(dialogBuilder,"Booking failed!");
	    }
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		
		// SelfBooking passes one String[] to execute, and that array arrives as params itself, so
		// the cast to String[] succeeds.
		return fetchResponse((String[])params);
		
	}
	
	@Override 
	protected void onPostExecute(Object result) {
		showResult((String) result);
	}	
	
	 /** progress dialog displayed  */	
	@Override 
	protected void onPreExecute(){		
		super.onPreExecute();
		
		// Created here, before the request runs, because showResult dismisses it first.
		progressDialog = new BookingProgressDialog(booking, this, "Processing", false);
		progressDialog.show();
    }	    
}// end of main class
