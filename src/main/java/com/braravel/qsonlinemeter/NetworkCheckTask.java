package com.braravel.qsonlinemeter;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.braravel.taximeter.network.AppVersionTask;
import com.braravel.taximeter.util.DirectionsUrlBuilder;

/**
 * Checks network connectivity and app version on startup.
 *
 * If no network is available, shows an error dialog.
 * If a network is available and no version check has passed yet,
 * verifies Google Play Services and starts the version check.
 *
 */
class NetworkCheckTask implements Runnable {

    final MainActivity mainActivity;

    NetworkCheckTask(MainActivity activity) {
        mainActivity = activity;
    }

    @Override
    public void run() {
        mainActivity.connectivityManager = (ConnectivityManager)
                mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        mainActivity.networkInfo = mainActivity.connectivityManager.getActiveNetworkInfo();

        // A null active network means no connection. Retrying is not offered; OK exits the
        // process.
        if (mainActivity.networkInfo == null) {
            AlertDialog.Builder noInternetDialog = new AlertDialog.Builder(mainActivity);
            noInternetDialog.setCancelable(false);
            noInternetDialog.setMessage("No Internet Connection !");
            noInternetDialog.setPositiveButton("OK", new ExitDialogListener(NetworkCheckTask.this));
            noInternetDialog.show();
        } else if (mainActivity.checkCount == 0) {
            int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(
                    mainActivity.getApplicationContext());

            if (playServicesStatus == ConnectionResult.SUCCESS) {
                String versionUrl = new DirectionsUrlBuilder().buildVersionUrl("APP_CODE");
                // The version task calls back into MainActivity.checkAppVersion with the server's
                // version.
                new AppVersionTask(mainActivity).execute(new String[]{versionUrl});
            } else {
                // Request code 1 is passed to Play Services for its resolution result.
                GooglePlayServicesUtil.getErrorDialog(playServicesStatus, mainActivity, 1).show();
            }
        }
    }
}
