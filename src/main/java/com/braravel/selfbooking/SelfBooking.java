/*
 * Runs the self-booking form: it reads the login and GPS preferences, shows the current pickup
 * address and time, loads travel packages and sends the booking to the server. Helpers write into
 * its package-visible fields and call its methods: PackageLoader fills the package labels, the
 * dialogs set the date label and the drop location, and AddressLoader is handed the pickup label.
 * Two Handler chains, one for GpsRefreshTask and one for RefreshTask, are started in onCreate,
 * restarted in onResume and removed in onPause and onStop. submitBooking checks the form, escapes
 * the locations, builds the request URL and hands it to SelfBookingTask.
 */
package com.braravel.selfbooking;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.braravel.qsonlinemeter.HomeActivity;
import com.braravel.qsonlinemeter.R;
import com.braravel.taximeter.helpers.LocationService;
import com.braravel.taximeter.helpers.TimeUtil;
import com.braravel.taximeter.helpers.TripAlertSender;
import com.braravel.taximeter.util.DateTimeUtil;
import com.braravel.taximeter.util.DirectionsUrlBuilder;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SelfBooking extends FragmentActivity implements View.OnClickListener{
	
	private TripAlertSender dataSender;
	
	TextView dateTimeView, dropLocView, pickupView, callBookingView;
	Handler handler, refreshHandler;
	/**
	 * initialKm and initialFare stay 0.0 here and are sent with every location report.
	 */
	Double pickupLat, pickupLng, gpsLat, gpsLng, initialKm = 0.0, initialFare = 0.0;
	EditText couponInput, nameInput, mobileInput;
	RadioGroup tariffGroup;
	CheckBox couponCheckBox;
	boolean couponEnabled;
	/**
	 * A selectedPackage of 0 blocks a package booking in onClick; gpsAttempts counts calls to
	 * sendGpsLocation between sends.
	 */
	int selectedPackage, gpsAttempts,batteryStatus;
	SharedPreferences gpsPrefs, loginPrefs;
	Spinner spinner;
	
	RelativeLayout spinnerLayout;
	
	/**
	 * PackageLoader reads the download into this buffer on its background thread.
	 */
	byte[] readBuffer = new byte[1024];
	List packageItems = new ArrayList(), packageList;
	List packageLabels;
	

	String gpsDate, gpsTime,responseBody,packageResponse,couponCode,deviceImei,addressResponse;
	String currentDate, currentTime,organizationId,dropLocation,pickupDateTime;
	/**
	 * extraKm and extraHours start as the text "0.0", and submitBooking compares extraKm with that
	 * text.
	 */
	String companyId, driverOid, userOid, tokenId,extraKm = "0.0",extraHours = "0.0",remark,lookedUpAddress,mobileNumber;
	String pickupLocation,carType,tariffType,journeyType,userName;
	
	private Runnable refreshTask;
	private Runnable locationTask;

	ImageView car1View, car2View, car3View, car4View;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.selfbook);
	
	car1View = (ImageView) findViewById(R.id.car1);
	car2View = (ImageView) findViewById(R.id.car2);
	car3View = (ImageView) findViewById(R.id.car3);
	car4View = (ImageView) findViewById(R.id.car4);
	dateTimeView = (TextView) findViewById(R.id.tv_datetime);
	couponInput = (EditText) findViewById(R.id.et_couponcode);
	nameInput = (EditText) findViewById(R.id.et_username);
	mobileInput = (EditText) findViewById(R.id.et_mobile);
	dropLocView = (TextView) findViewById(R.id.et_drop_loc);
	tariffGroup = (RadioGroup) findViewById(R.id.rad_group_tariff);
	couponCheckBox = (CheckBox) findViewById(R.id.check_box_coupon);
	spinner = (Spinner) findViewById(R.id.package_spinner);
	pickupView = (TextView) findViewById(R.id.tv_pickup_loc);
	callBookingView = (TextView)findViewById(R.id.tv_callbooking);
	spinnerLayout = (RelativeLayout)findViewById(R.id.relative_spinner);
	spinnerLayout.setVisibility(View.GONE);
	journeyType = "1";
	tariffType = "1";
	carType = "0";
	
	callBookingView.setOnClickListener(this);
	
	gpsPrefs = getSharedPreferences("GPSPref", MODE_PRIVATE);
	loginPrefs = getSharedPreferences("LoginPref", MODE_PRIVATE);
	companyId = loginPrefs.getString("CompanyID", "");
	driverOid = loginPrefs.getString("DriverOID", "");
	userOid = loginPrefs.getString("UserOID", "");
	tokenId = loginPrefs.getString("TokenID", "");
	organizationId = loginPrefs.getString("OrganzId", "");
	deviceImei = gpsPrefs.getString("DeviceImeiNo", "");
	
	dataSender = new TripAlertSender();
	
	loginPrefs = getSharedPreferences("LoginPref", MODE_PRIVATE);
	gpsPrefs = getSharedPreferences("GPSPref", MODE_PRIVATE);
	
	gpsDate = DateTimeUtil.getDateString();
	
	sendGpsLocation();
	refreshPickupAddress();
	
	refreshHandler = new Handler();
	refreshTask = new GpsRefreshTask(this);
	// onResume, which follows, restarts this with its first run after 5 s; the task then reposts
	// itself every 90 s.
	refreshHandler.postDelayed(refreshTask, 90000); 

    handler = new Handler();
	locationTask = new RefreshTask(this);
	handler.postDelayed(locationTask, 5000);
	
	currentDate = TimeUtil.getCurrentDateString();
	currentTime = TimeUtil.getCurrentTimeString();

	// These pickers are created only to read the current date and time, which they show by
	// default; they are never added to the layout.
	DatePicker datePicker = new DatePicker(getApplicationContext());
    TimePicker timePicker = new TimePicker(getApplicationContext());

    int hour = timePicker.getCurrentHour();
    int minute = timePicker.getCurrentMinute();
    int year = datePicker.getYear();
    int month = datePicker.getMonth()+1;
    int day = datePicker.getDayOfMonth();
    StringBuilder dateLabel= new StringBuilder().append(day).append("-")
			.append(month).append("-")
			.append(year);


	SimpleDateFormat twelveHourFormat = new SimpleDateFormat("hh:mm a",Locale.ENGLISH);
	Time pickupTime;

	try {
		// currentTime must be in "hh:mm a" form. Formatting and parsing it again keeps only the
		// time of day, and Time.toString gives 24-hour text, so "02:05 PM" ends as "14$05$00" in
		// pickupDateTime. If the parse fails, neither the label nor pickupDateTime is set.
		Date parsedTime = twelveHourFormat.parse(currentTime);
		pickupTime = new Time(twelveHourFormat.parse(twelveHourFormat.format(parsedTime)).getTime());
		dateTimeView.setText(dateLabel+"  "+formatTime(hour, minute)); 
		pickupDateTime = currentDate+" "+pickupTime.toString().replace(":", "$"); 
		
	} catch (ParseException e) {
		e.printStackTrace();
	} 	
	
	
	
	// Runs on a new thread; the spinner is filled once the reply is parsed.
	loadPackages();
	
	dropLocView.setOnClickListener(this);
	dropLocView.setInputType(InputType.TYPE_NULL);
	
	dateTimeView.setOnClickListener(new TripHistoryClickListener(this));
	couponCheckBox.setOnCheckedChangeListener(new CouponToggleListener(this));
	tariffGroup.setOnCheckedChangeListener(new TripTypeListener(this));
	car1View.setOnClickListener(new CarOneClickListener(this));
	car2View.setOnClickListener(new CarTwoClickListener(this));
	car3View.setOnClickListener(new CarThreeClickListener(this));
	car4View.setOnClickListener(new CarFourClickListener(this));
	
	}// end of oncreate method
	
	/**
	 * Latitude and longitude are stored as raw long bits, so longBitsToDouble decodes them. A
	 * latitude of 0, which is also the default when nothing is stored, skips the report. Otherwise
	 * one call raises gpsAttempts from 0 to 1, and the next sends the report with the battery
	 * level and resets it to 0.
	 */
	final void sendGpsLocation(){
		gpsLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
		gpsLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));
		gpsDate = DateTimeUtil.getDateString();
		gpsTime = DateTimeUtil.getTimeString();
		if (gpsLat != 0){
			if (gpsAttempts == 1){
				batteryStatus = gpsPrefs.getInt("BatteryStatus", 0);
				dataSender.sendLocation(getApplicationContext(),0L,deviceImei,gpsLat,gpsLng,gpsDate,gpsTime,initialKm,initialFare,batteryStatus,companyId);
				gpsAttempts = 0;
			} else {
				gpsAttempts++;
			}
		}
	}
	

	
	/**
	 * Fetches the address on a new thread through AddressLoader, which is handed the label to
	 * update.
	 */
	public void startAddressLookup(String addressUrl, TextView view, String active){
		new Thread(new AddressLoader(this, addressUrl, view)).start();
	}
	
	/**
	 * DateTimeDialog calls this. The display text goes to the label, and every colon in the server
	 * string becomes "$", so "14:05:00" is sent as "14$05$00".
	 */
	public void setDateTimeLabel(String hiddenDate, String displayDate){
	    dateTimeView.setText(displayDate);
		pickupDateTime = hiddenDate.replace(":", "$"); 
	}
	
	/**
	 * The list becomes the adapter's data; its first entry is the placeholder that PackageLoader
	 * adds.
	 */
	public void showPackages(List packages){
		packageItems = packages;
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_textview, packageItems);
		spinner.setAdapter(spinnerArrayAdapter);
	}
	
	public void loadPackages(){
		DirectionsUrlBuilder urlBuilder = new DirectionsUrlBuilder();
		String packageUrl = urlBuilder.buildPackageUrl(companyId, userOid, tokenId);
		new Thread(new PackageLoader(this, packageUrl)).start();
	}
	
	/**
	 * A lookup starts only when LocationService reports a location, both GPS and network are
	 * enabled and the GPS fix is newer than the network one; otherwise the label shows "Searching
	 * for GPS". submitBooking rejects the placeholder texts set here, so a change to one of them
	 * must be made in both methods.
	 */
	public void refreshPickupAddress(){
		LocationService locationService = new LocationService(this);
		
		if (locationService.isLocationReady()&& locationService.isGpsEnabled() && locationService.isNetworkEnabled()){
			if (locationService.getGpsTime() > locationService.getNetworkTime() && locationService.isGpsEnabled()) {
		
				pickupLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
				pickupLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));
				
				// A latitude of 0 starts no lookup and leaves the label as it was.
				if (pickupLat != 0){	
					DirectionsUrlBuilder urlBuilder = new DirectionsUrlBuilder();
					String addressUrl = urlBuilder.buildAddressUrl(pickupLat, pickupLng);
					
					pickupView.setText("loading address...");				
					startAddressLookup(addressUrl, pickupView, "1");
				}
			}else{
				Toast.makeText(getApplicationContext(), "Searching for GPS", Toast.LENGTH_SHORT).show();
				pickupView.setText("Searching for GPS");
			}
		} else {
			Toast.makeText(getApplicationContext(), "Searching for GPS", Toast.LENGTH_SHORT).show();
			pickupView.setText("Searching for GPS");
		}
	}
	
	/**
	 * The checks run in order and stop at the first failure: coupon, pickup, name, mobile present,
	 * mobile exactly 10 characters. A disabled coupon is sent as "0", so the empty-coupon error
	 * can only come from a checked coupon box.
	 */
	public void submitBooking(){
		pickupLocation = pickupView.getText().toString().trim();
		dropLocation = dropLocView.getText().toString().trim();
		userName = nameInput.getText().toString().trim();
	    mobileNumber = mobileInput.getText().toString().trim();
	    
	    if(couponEnabled ==true){
	    	couponCode = couponInput.getText().toString().trim();}
	    else{
	    	couponCode = "0";
	    	}
	    
	    if (couponCode.equals("")){
	    	couponInput.setError("Coupon required!");
	    }else  if(pickupLocation.equals("") || pickupLocation.equals("loading address...") || pickupLocation.equals("Searching for GPS") ){
	    	// Reached when the pickup label is empty or still holds a placeholder from
	    	// refreshPickupAddress.
	    	Toast.makeText(getApplicationContext(), "Pick-Up locations are required!", Toast.LENGTH_LONG).show();
	    }else if(userName.equals("")){
	    	Toast.makeText(getApplicationContext(), "Enter Name !", Toast.LENGTH_LONG).show();}
	    else if (mobileNumber.equals("")) {
		    Toast.makeText(getApplicationContext(), "Enter MobileNumber !", Toast.LENGTH_LONG).show();}
	    else if (mobileNumber.length() != 10) {
		    Toast.makeText(getApplicationContext(), "Invalid MobileNumber !", Toast.LENGTH_LONG).show();}
	    else if  (couponEnabled == true && couponCode.equals("")){
	    	couponInput.setError("Coupon required!");
	    }else {
	
	    // Reserved URL characters are replaced: "/" by "~", "?" by a space, "&" by "$" and ":" by
	    // "$$", so "Gate 2/B: Main" becomes "Gate 2~B$$ Main".
	    pickupLocation= pickupLocation.replace("/", "~");
	    pickupLocation= pickupLocation.replace("?", " ");
	    pickupLocation= pickupLocation.replace("&", "$");
	    pickupLocation = pickupLocation.replace(":", "$$");
	    
	    // With no drop location and no extra kilometres, the literal text "null" is sent, and both
	    // extras are set to "0.0".
	    if (dropLocation.equals("") && extraKm.equals("0.0")){
	    	dropLocation = "null";
	    	extraKm = "0.0";
	    	extraHours = "0.0";
	    }else{
	    	dropLocation= dropLocation.replace("/", "~");
	    	dropLocation= dropLocation.replace("?", " ");
	    	dropLocation= dropLocation.replace("&", "$");
	    	dropLocation = dropLocation.replace(":", "$$");
	    }
	    
		DirectionsUrlBuilder urlBuilder = new DirectionsUrlBuilder();
		String bookingUrl = urlBuilder.buildBookingUrl(mobileNumber, userName, journeyType, tariffType, carType, couponCode,
		pickupLocation, String.valueOf(pickupLat), String.valueOf(pickupLng), pickupDateTime, companyId, driverOid, deviceImei,
		dropLocation, extraKm, extraHours, userOid, tokenId, organizationId);
		// Only spaces are percent-encoded here, so "Main St" goes out as "Main%20St".
		bookingUrl = bookingUrl.replace(" ", "%20");
		// SelfBookingTask shows a progress dialog while the request runs and reports the server's
		// answer.
		new SelfBookingTask(this).execute(new String[]{bookingUrl});
	  }	
   }

	/**
	 * Opens HomeActivity with avilEmptyKm set to 0.0 and finishes this screen, so it leaves the
	 * back stack; onBackPressed does the same.
	 */
	public void returnHome(){
		Intent home = new Intent(getApplicationContext(), HomeActivity.class);
		Bundle dataBundle = new Bundle();
		dataBundle.putDouble("avilEmptyKm", 0.0);
		home.putExtras(dataBundle);
		startActivity(home);
		finish();
	}
	//back press
	@Override
	public void onBackPressed() {
		Intent home = new Intent(getApplicationContext(), HomeActivity.class);
		Bundle dataBundle = new Bundle();
		dataBundle.putDouble("avilEmptyKm", 0.0);
		home.putExtras(dataBundle);
		startActivity(home);
		finish();
	}

	/**
	 * Converts a 24-hour time to the label's 12-hour text, without padding the hour: 0:07 gives
	 * "12:07 AM", 12:30 gives "12:30 PM" and 18:05 gives "6:05 PM".
	 */
	private String formatTime(int hour, int minute) { 

		String time;
		String aMpM = "AM";
		if (hour>12) {
			hour = hour-12;
			aMpM = "PM";
		}
		else if (hour==0) {
			hour = hour+12;
			aMpM = "AM";
		}
		else if (hour==12) {
			aMpM = "PM";
		}
		else{
			aMpM = "AM";
		}
		String min = "";
		
		if (minute<10) 
			min = "0"+minute ;
		else
			min = String.valueOf(minute);

		time = hour + ":" + min + " " + aMpM;
		return time;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tv_callbooking:
			// With the package tariff checked, a booking needs a chosen package, meaning a nonzero
			// selectedPackage; the other tariffs submit at once.
			if (tariffGroup.getCheckedRadioButtonId() == R.id.rad_package){
				if(selectedPackage == 0){
					Toast.makeText(getApplicationContext(), "Choose your Journey Package!", Toast.LENGTH_LONG).show();}
				else{
					submitBooking();}}
			else{
				submitBooking();}
				break;
		case R.id.et_drop_loc:
			FragmentManager fragmentManager = getSupportFragmentManager();
			AddressDialog addressDialog = new AddressDialog();
			addressDialog.setShowsDialog(true);
			// setup must come before show, because the dialog reads booking when its activity is
			// created.
			addressDialog.setup(this, "1");
	        addressDialog.setCancelable(true);
	        addressDialog.show(fragmentManager, "Address");
			break;
		}
	}
	
	@Override
	protected void onPause() {
	     super.onPause();
	     // Both chains are removed while the screen is paused so no refresh runs in the
	     // background, and onResume posts them again.
	     handler.removeCallbacks(locationTask);
	     refreshHandler.removeCallbacks(refreshTask);

	}
	@Override
	protected void onResume() {
	     super.onResume();	   
	     // After a resume, both timers restart after 5 s, so the pickup refresh first runs 5 s
	     // later instead of 90 s. What onCreate posted is removed first, so each runs as one chain.
	     handler.removeCallbacks(locationTask);
	     refreshHandler.removeCallbacks(refreshTask);
	     handler.postDelayed(locationTask, 5000);	 
	     refreshHandler.postDelayed(refreshTask, 5000);

	}

	@Override
	protected void onStop() {
		super.onStop();
		handler.removeCallbacks(locationTask);
		refreshHandler.removeCallbacks(refreshTask);
	}
}//end of class
