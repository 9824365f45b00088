/*
 * Runs in the background to keep a socket connection open, push locally queued records through it,
 * and post driver notifications. onCreate opens a SocketClient, creates the DatabaseHelper, and
 * posts a DataSendTask on a Handler after currentDelay. syncData acts only while a network is
 * active. It either drains the four record kinds through the socket and sets a short delay, or
 * replaces the socket client and sets a long delay. notifyDriver goes through createContentIntent,
 * buildNotification and showNotification. onDestroy cancels the pending task, closes the socket
 * and starts the service again.
 */
package com.braravel.qsonlinemeter;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.braravel.taximeter.dialog.NotifyDialogActivity;
import com.braravel.taximeter.helpers.DatabaseHelper;
import com.braravel.taximeter.helpers.SocketClient;

import java.util.Calendar;

public class DataSendService extends Service {
	private DatabaseHelper dataUploader;
	private AlertDialog.Builder alertBuilder;
	private SocketClient sender;
	Handler handler;
	private Runnable sendTask;
	/**
	 * Never changes, so each notify call replaces the notification already shown instead of adding
	 * a second one.
	 */
	private int notificationId = 1;
	/**
	 * 15000 ms is used only for the first post in onCreate; syncData rewrites this to 2000 or
	 * 30000.
	 */
	long currentDelay = 15000;
	long initialDelay = 15000;

	public Notification buildNotification(PendingIntent pi, String message) {

		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(
				getApplicationContext());

		// Alternating off/on durations in ms: wait 0, vibrate 200, pause 800, vibrate 200.
		long[] vibrate = { 0, 200, 800, 200 };
		NotificationCompat.BigTextStyle style = buildAlertStyle(message);
		nBuilder.setSmallIcon(R.drawable.logo).setContentTitle("Hi")
				.setAutoCancel(true)
				.setContentIntent(pi)
				.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.logo))
				.setWhen(Calendar.getInstance().getTimeInMillis())
				.setVibrate(vibrate).setStyle(style);
		return nBuilder.build();
	}

	public void syncData() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network nothing happens, and currentDelay keeps its previous value.
		if (networkInfo != null) {
			if (sender.isConnected()) {
				// Order matters: vehicle status, taxi data, panic alerts, then error log, all
				// through the same connected client.
				dataUploader.popVehicleStatus(sender);
				dataUploader.popTaxiData(sender);
				dataUploader.popPanicAlert(sender);
				dataUploader.popErrorLog(sender);
				currentDelay = 2000;
			} else {
				// A new client is built each time the old one reports it is not connected.
				currentDelay = 30000;
				sender = new SocketClient(getApplicationContext(), this);
				sender.connect();
			}
		}
	}

	public void showNotification(Notification notification) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, notification);
	}

	public void notifyDriver(String message) {
		Notification notification = buildNotification(
				createContentIntent(message), message);
		showNotification(notification);

	}

	public PendingIntent createContentIntent(String message) {
		Bundle extras = new Bundle();
		// NotifyDialogActivity receives the message under the key "NotifyMsg".
		extras.putString("NotifyMsg", message);
		Intent notifyIntent = new Intent(getApplicationContext(),
				NotifyDialogActivity.class);
		notifyIntent.putExtras(extras);
		// Needed because the activity is started from a notification, outside any activity task.
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 plus FLAG_UPDATE_CURRENT reuses one PendingIntent for every message and
		// swaps in the newest extras, so tapping an older notification opens the latest message.
		return PendingIntent.getActivity(getApplicationContext(), 0,
				notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started service only; binding is not supported.
		return null;
	}

	public NotificationCompat.BigTextStyle buildAlertStyle(String msg) {
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.setBigContentTitle("Driver Alert");
		style.bigText(msg);
		return style;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sender = new SocketClient(getApplicationContext(), this);
		sender.connect();
		alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setCancelable(false);
		dataUploader = new DatabaseHelper(getApplicationContext());
		handler = new Handler();
		sendTask = new DataSendTask(this);

		handler.postDelayed(sendTask, currentDelay);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This instance's loop and socket end here; the restarted instance opens its own.
		handler.removeCallbacks(sendTask);
		sender.close();

		startService(new Intent(getApplicationContext(), DataSendService.class));
	}
}
