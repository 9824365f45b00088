/*
 * Shows a full-screen, untitled dialog with a transparent background that hosts a WebView running
 * the bundled geocode.html page. The page gets a GeoJsInterface bridge named Android, through
 * which it hands the chosen address back to the booking screen. setup must run before the dialog
 * is shown, because onActivityCreated reads booking.
 */
package com.braravel.selfbooking;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;

import com.braravel.qsonlinemeter.R;

public class AddressDialog extends DialogFragment {
	WebView webView;
	SelfBooking booking;
	private View rootView;
	String targetId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		rootView = inflater.inflate( R.layout.googleautocomplete, container, false );
		
		//set view with out header
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);		
		return rootView;
	}
	
	/**
	 * Stores the booking screen and an id; SelfBooking calls this before show, with the id "1".
	 */
	public void setup(SelfBooking selectedBooking, String id){
		booking = selectedBooking;
		targetId = id;
	}
	
	@Override
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    webView = (WebView) rootView.findViewById(R.id.webview);
	    webView.getSettings().setJavaScriptEnabled(true);	   
	    // Script in the page reaches this object as window.Android; the bridge is given the dialog
	    // so its setAddress callback can reach the dialog's booking.
	    webView.addJavascriptInterface(new GeoJsInterface(this, booking.getApplicationContext()), "Android");         
	    webView.loadUrl("file:///android_asset/geocode.html");	      
	} 
}
