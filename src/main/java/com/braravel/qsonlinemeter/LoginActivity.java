/*
 * Implements the login screen. onCreate opens editors for "LoginPref", "GPSAlert" and "GPSPref",
 * captures the date and time once, and attaches LoginClickListener to the sign button.
 * handleLoginResponse parses a "~"-separated reply. A full reply with status "1" stores the
 * session values and the device id, sends a login message, starts DataSendService and opens
 * HomeActivity. A one-field reply with status "0", "2" or "3" shows a matching toast.
 */
package com.braravel.qsonlinemeter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.braravel.taximeter.helpers.TimeUtil;
import com.braravel.taximeter.helpers.TripAlertSender;
import com.braravel.taximeter.util.DateTimeUtil;

public class LoginActivity extends Activity {
	EditText usernameField,passwordField;
	private TextView signButton;
	private TelephonyManager telephonyManager;
	private SharedPreferences loginPrefs;
	private SharedPreferences gpsPrefs;
	private SharedPreferences gpsAlertPrefs;
	String username,password;
	private TripAlertSender dataSender;
	private Editor loginEditor,gpsEditor;
	private Editor alertEditor;
	private String status,driverOid,userOid,companyId,driverName,driverMobileNo
					,vehicleNo,tcpIp,deviceImei,tokenId,driverPhoto,dateText,timeText
					,organizationId,tcpPort;
	String deviceId;
	private Intent serviceIntent;
	
	public void handleLoginResponse(String response) {
		serviceIntent = new Intent(getApplicationContext(),DataSendService.class);
		 // Stopping runs DataSendService.onDestroy, which starts a new instance, so a service is
		 // running again even before a successful login restarts it.
		 stopService(serviceIntent);
		 // Any reply with more than one field must carry at least 13, indexed 0 to 12.
		 String[] loginDetails = response.split("~");
		 status = loginDetails[0];
		if (loginDetails.length > 1) {
			driverOid = loginDetails[1];
			userOid = loginDetails[2];
			companyId = loginDetails[3];
			driverName = loginDetails[4];
			driverMobileNo = loginDetails[5];
			vehicleNo = loginDetails[6];
			tcpIp = loginDetails[7];
			tcpPort = loginDetails[8];
			deviceImei = loginDetails[9];
			organizationId = loginDetails[10];
			tokenId = loginDetails[11];
			// A non-"0" photo field loses its first "0x", for example "0xABCD" becomes "ABCD".
			if(!loginDetails[12].equals("0")){
				driverPhoto = loginDetails[12].replaceFirst("0x", "");
			}
			else{
				driverPhoto = loginDetails[12];
			}
			// A full reply whose status is not "1" stores nothing and shows nothing.
			if (status.equals("1")) {  // Condition for starting a new Service
				loginEditor.putBoolean("isLoggedIn", true);
				loginEditor.putBoolean("isHome", true);
				loginEditor.putString("DriverOID", driverOid);
				loginEditor.putString("UserOID", userOid);
				loginEditor.putString("CompanyID", companyId);
				loginEditor.putString("OrganzId", organizationId);
				loginEditor.putString("DriverName", driverName);
				loginEditor.putString("DriverMobileNo", driverMobileNo);
				loginEditor.putString("VehicleNo", vehicleNo);
				loginEditor.putString("TcpIp", tcpIp);
				// Throws NumberFormatException if the port field is not an integer.
				loginEditor.putInt("TcpPort", Integer.parseInt(tcpPort));
				loginEditor.putString("TokenID", tokenId);
				loginEditor.putString("DriverPhoto", driverPhoto);
				loginEditor.commit();
				alertEditor.putBoolean("LocDialogStatus",false);
				alertEditor.commit();
				gpsEditor.putString("DeviceImeiNo", deviceImei);
				gpsEditor.commit();
				// Sends the date and time captured in onCreate, not the time the reply arrived.
				dataSender.sendLogin(getApplicationContext(),
							deviceImei, dateText, timeText, companyId, userOid,	tokenId, organizationId);
					serviceIntent = new Intent(getApplicationContext(), DataSendService.class);
			        startService(serviceIntent);
				Intent homeIntent = new Intent(getApplicationContext(),HomeActivity.class);
				// HomeActivity reads this as availableEmptyKm in its onCreate, which needs the
				// extra to be present.
				homeIntent.putExtra("avilEmptyKm", TimeUtil.INITIAL_TOTAL);
				startActivity(homeIntent);
				finish();
			}

		} else {
			// A one-field reply with any other status gives no feedback.
			if (status.equals("0")) {// useful when username and password
										// both are invalid
				Toast.makeText(getApplicationContext(),"Invalid Username or Password!", Toast.LENGTH_LONG).show();							
			} else if (status.equals("2")) {
				Toast.makeText(getApplicationContext(),
						"Credentials Invalid !", Toast.LENGTH_LONG).show();
			} else if (status.equals("3")) {
				Toast.makeText(getApplicationContext(),"Your Device is not Registered with Us.Please Contact Admin!", Toast.LENGTH_LONG).show();
			}

		}

	}
	@Override
	public void onBackPressed() {
		loginEditor.putBoolean("isLoggedIn", false);
		loginEditor.commit();		
	  	// Back on the login screen sets LocDialogStatus to true, the opposite of what a successful
	  	// login and HomeActivity.onCreate store.
	  	alertEditor.putBoolean("LocDialogStatus", true);
		alertEditor.commit();
		Intent setIntent = new Intent("android.intent.action.MAIN");
		setIntent.addCategory("android.intent.category.HOME");
		setIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(setIntent, 0);
		this.finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		dataSender=new TripAlertSender();
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Reading the device id requires the phone-state permission.
		deviceId=telephonyManager.getDeviceId();
		loginPrefs = getSharedPreferences("LoginPref", MODE_PRIVATE);
		loginEditor = loginPrefs.edit();
		gpsAlertPrefs = getSharedPreferences("GPSAlert",MODE_PRIVATE);
		alertEditor = gpsAlertPrefs.edit();
		gpsPrefs = getSharedPreferences("GPSPref",MODE_PRIVATE);
		gpsEditor = gpsPrefs.edit();
		// Captured once here and reused for the login message, however long the user takes to sign
		// in.
		dateText = DateTimeUtil.getDateString();
		timeText = DateTimeUtil.getTimeString();
		usernameField = (EditText) findViewById(R.id.etusername);
		passwordField = (EditText) findViewById(R.id.etpassword);
		signButton = (TextView) findViewById(R.id.signbtn);
		signButton.setOnClickListener(new LoginClickListener(this));
	}
}
