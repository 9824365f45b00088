package com.braravel.qsonlinemeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import com.braravel.taximeter.helpers.TimeUtil;
import com.braravel.taximeter.helpers.TripAlertSender;
import com.braravel.taximeter.util.DateTimeUtil;

/**
 * Application entry point activity.
 *
 * This activity checks the network connection and the app version,
 * and determines whether the user is logged in to navigate to the
 * login screen or home screen.
 *
 */
public class MainActivity extends Activity {

    private SharedPreferences loginPrefs;
    private SharedPreferences.Editor loginEditor;
    private SharedPreferences gpsPrefs;
    private SharedPreferences gpsAlertPrefs;
    private SharedPreferences.Editor gpsAlertEditor;
    private boolean loggedIn;
    private TripAlertSender dataSender;

    private String userOid;
    private String tokenId;
    private String organizationId;
    private String companyId;
    private String deviceImei;
    private String dateText;
    private String timeText;
    private Handler checkHandler;

    final int statusCode = 1;
    int checkCount = 0;
    NetworkInfo networkInfo;
    ConnectivityManager connectivityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Login details are read once here; later edits to LoginPref are not seen by this activity
        // until it is created again.
        loginPrefs = getSharedPreferences("LoginPref", Context.MODE_PRIVATE);
        loginEditor = loginPrefs.edit();
        companyId = loginPrefs.getString("CompanyID", "");
        organizationId = loginPrefs.getString("OrganzId", "");
        userOid = loginPrefs.getString("UserOID", "");
        tokenId = loginPrefs.getString("TokenID", "");

        gpsPrefs = getSharedPreferences("GPSPref", Context.MODE_PRIVATE);
        deviceImei = gpsPrefs.getString("DeviceImeiNo", "");

        gpsAlertPrefs = getSharedPreferences("GPSAlert", Context.MODE_PRIVATE);
        gpsAlertEditor = gpsAlertPrefs.edit();
        // Sets the location-dialog flag to true on every launch, so each start begins with it
        // re-armed.
        gpsAlertEditor.putBoolean("LocDialogStatus", true);
        gpsAlertEditor.commit();

        // Read once at creation. openNextScreen branches on this cached value, not on the stored
        // one at navigation time.
        loggedIn = loginPrefs.getBoolean("isLoggedIn", false);
        dataSender = new TripAlertSender();

        // Check the network after 2 seconds
        checkHandler = new Handler();
        // The check runs on the main thread two seconds after creation. onDestroy cancels it, so it
        // does not run if the activity is finished before then.
        checkHandler.postDelayed(new NetworkCheckTask(this), 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        checkHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Compares local app version code with the given version.
     * If versions match, navigates to the next screen (home or login).
     * If they don't match, prompts the user to update from the Play Store.
     *
     * @param serverVersion the version code to compare against
     */
    public void checkAppVersion(String serverVersion) {
        try {
            PackageInfo pInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);

            // Integer.parseInt throws NumberFormatException on a null, empty or non-numeric server
            // value. Only NameNotFoundException is caught below, so such a value is not handled
            // here.
            if (pInfo.versionCode == Integer.parseInt(serverVersion)) {
                // checkCount becomes non-zero, which stops NetworkCheckTask from starting another
                // version check.
                checkCount++;
                openNextScreen();
            } else {
                AlertDialog.Builder updateDialog = new AlertDialog.Builder(this);
                // The dialog cannot be dismissed with back, so the user can only leave through the
                // OK listener.
                updateDialog.setCancelable(false);
                updateDialog.setMessage("Please Update latest Version from Play Store !");
                updateDialog.setPositiveButton("OK",
                        new UpdateDialogListener(MainActivity.this));
                updateDialog.show();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Navigates to the appropriate screen based on login state.
     * If logged in, records the home state, passes the device details
     * to the helper and opens HomeActivity.
     * If not logged in, opens LoginActivity.
     */
    private void openNextScreen() {
        if (loggedIn) {
            // isHome is committed before HomeActivity starts, so the flag is already stored when
            // that screen opens.
            loginEditor.putBoolean("isHome", true);
            loginEditor.commit();

            dateText = DateTimeUtil.getDateString();
            timeText = DateTimeUtil.getTimeString();
            dataSender.sendHomeStatus(getApplicationContext(), deviceImei, dateText,
                    timeText, companyId, userOid, tokenId, organizationId);

            Intent homeIntent = new Intent(getApplicationContext(), HomeActivity.class);
            // The start uses the application context rather than the activity, so NEW_TASK is set
            // on the intent.
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Home starts with the empty-km value at TimeUtil.INITIAL_TOTAL.
            homeIntent.putExtra("avilEmptyKm", TimeUtil.INITIAL_TOTAL);
            startActivity(homeIntent);
            // Finishing removes this entry screen, so back from the next screen does not return
            // here.
            finish();
        } else {
            Intent loginIntent = new Intent(getApplicationContext(),
                    LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(loginIntent);
            finish();
        }
    }
}
