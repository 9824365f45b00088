/*
 * Signs a driver in. download fetches the login URL with an HTTP GET on a worker thread, and
 * handleLoginResponse reads the TaxiDriverLoginResult value from the JSON reply and hands it to
 * LoginActivity. onPreExecute opens a non-cancelable progress dialog, and handleLoginResponse
 * dismisses it before doing anything else, which relies on AsyncTask running onPreExecute before
 * onPostExecute. Failures end in a message dialog instead of a call to the activity.
 */
package com.braravel.taximeter.network;

import android.app.AlertDialog;
import android.os.AsyncTask;

import com.braravel.qsonlinemeter.LoginActivity;
import com.braravel.taximeter.dialog.TaskProgressDialog;
import com.braravel.taximeter.helpers.MessageDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Sends the sign in request and passes the server's result to the login screen
 *
 */
public class LoginTask extends AsyncTask
{
	LoginActivity loginActivity;
	AlertDialog.Builder alertBuilder;
	String url, response, loginResult;
	TaskProgressDialog loadingDialog;
	
	public LoginTask(LoginActivity loginActivity)
	{
		super();
		this.loginActivity = loginActivity;
		this.alertBuilder = new AlertDialog.Builder(loginActivity);
	}

	protected String download(String... params)
	{
		url = params[0];
		
		// The 1024-byte buffer only limits each read; a reply of any length builds up in bos.
		byte buffer[] = new byte[1024];
        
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

		// This returns the field, not the local HttpResponse, which is scoped to the try block, so
		// after any failure it is still null.
		return response;
	}
	protected void handleLoginResponse(String res)
	{
		super.onPostExecute(res);
		loadingDialog.dismiss();
		
		// A null here means the request failed, so a network error also shows the invalid-login
		// message.
		if (res == null || res.length() == 0) 
		{
			new MessageDialog().showMessage(alertBuilder, "Invalid Login.Try again!");
		} 
		else 
		{
			try 
			{
				JSONObject json = new JSONObject(res);
				loginResult = json.getString("TaxiDriverLoginResult");
				
				// The result string is passed on as is; the activity decides what it means.
				loginActivity.handleLoginResponse(loginResult);
			}
			catch (Exception e) 
			{
				new MessageDialog().showMessage(alertBuilder, "Login failed.Try again!");
				e.printStackTrace();
			}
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
		handleLoginResponse((String)result);
	}
	
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		
		loadingDialog = new TaskProgressDialog(loginActivity, this, "Loading");
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

}
