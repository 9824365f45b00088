/*
 * Exercises the app's TCP upload path against the BackOffice server. Rows queued in
 * DatabaseHelper's tables are popped through a SocketClient, each in its own frame. Server replies
 * (vehst, panic, alrt, vid, msg) are parsed by MessageReader and either delete or store rows, or
 * notify the driver. Socket threads run in real time, so the helpers either advance Robolectric's
 * main looper in small steps (drive) or only poll the wall clock (await). rows() reads tables
 * directly with raw SQL.
 */
package com.braravel.taximeter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.braravel.AppTestBase;
import com.braravel.qsonlinemeter.DataSendService;
import com.braravel.qsonlinemeter.LocSaveService;
import com.braravel.qsonlinemeter.R;
import com.braravel.taximeter.dialog.NotifyDialogActivity;
import com.braravel.taximeter.helpers.DatabaseHelper;
import com.braravel.taximeter.helpers.ErrorLogRecord;
import com.braravel.taximeter.helpers.PanicAlertRecord;
import com.braravel.taximeter.helpers.SocketClient;
import com.braravel.taximeter.helpers.StringContainer;
import com.braravel.taximeter.helpers.StringWrapper;

import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class UploadQueueTest extends AppTestBase {
	/**
	 * IMEI is the number this device reports at login. Messages addressed to OTHER must be neither
	 * stored nor acknowledged.
	 */
	static final String IMEI = "000000000000000", OTHER = "123456789012345";
	final Application app = RuntimeEnvironment.getApplication();
	final DatabaseHelper db = new DatabaseHelper(app);

	/**
	 * Each row becomes its columns joined by '|' in table order, for example "2|##07,b", with the
	 * row id first. The table name is concatenated into the SQL, so only literal names are passed.
	 */
	static List<String> rows(String table) {
		Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT * FROM " + table, null);
		List<String> out = new ArrayList<>();
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder(c.getString(0));
			for (int i = 1; i < c.getColumnCount(); i++) row.append('|').append(c.getString(i));
			out.add(row.toString());
		}
		c.close();
		return out;
	}

	/** Runs the main looper's clock in half-second steps while the sockets work in real time. */
	static boolean drive(BooleanSupplier done) throws InterruptedException {
		// At most 300 steps: 150 s of looper time, and at least 6 s of wall time from the 20 ms
		// sleeps, which give the socket threads time to run.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(20);
		}
		return done.getAsBoolean();
	}

	static boolean await(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 10 s of wall time without advancing the looper, for checks
		// that need no main-thread work.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
			if (done.getAsBoolean()) return true;
		return false;
	}

	/**
	 * The match is exact against every line received so far, not a prefix match.
	 */
	boolean received(String line) {
		return backOffice.getReceivedLines().contains(line);
	}

	/**
	 * Logs in and lets the device give a network fix, so the home screen queues its pings and
	 * DataSendService keeps sending. The app takes whatever has arrived as one message, right after
	 * each send: this waits until the login row's replies are taken (a ping follows the last one).
	 */
	void goOnline() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		login();
		assertTrue(runUntil(() -> host.services.stream().anyMatch(s -> s instanceof LocSaveService)));
		shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 12.97, 77.59, System.currentTimeMillis()));
		// Three conditions must hold: some line beyond the login has arrived, the newest line is a
		// ping (##15), and VehicleStatus no longer holds row 1, the login row that the vehst reply
		// deletes.
		assertTrue(drive(() -> {
			List<String> lines = backOffice.getReceivedLines();
			return lines.size() > 1 && lines.get(lines.size() - 1).startsWith("##15")
					&& rows("VehicleStatus").stream().noneMatch(r -> r.startsWith("1|"));
		}));
		Thread.sleep(200);
	}

	@Test
	public void queuedRowsGoOverTcpAndServerRepliesAreHandled() throws Exception {
		goOnline();
		String login = backOffice.getReceivedLines().get(0);
		// The trailing ",1,@@" is row id 1, which the pop appends. The server's vehst reply echoes
		// that last field back.
		assertTrue(login, login.startsWith("##01," + IMEI) && login.endsWith(",1,@@"));
		// kept until the server's vehst reply to row 1 removed it
		assertTrue(rows("VehicleStatus").stream().noneMatch(r -> r.startsWith("1|")));

		// The fields of the vid message follow the layout that media() builds. The app
		// acknowledges with "##06,<id>,true,@@" and stores the URL for getVideoUrl.
		backOffice.sendToDriver("##vid,7,ad," + IMEI + ",12.97,77.59,5,http://127.0.0.1/ad.mp4,2026-12-12,10:00,30@@");
		assertTrue(drive(() -> received("##06,7,true,@@")));
		assertEquals("http://127.0.0.1/ad.mp4", db.getVideoUrl());

		backOffice.sendToDriver("##alrt&5&" + IMEI + "@@");
		// The stored row holds its id, the number from the alrt message and the IMEI.
		assertTrue(drive(() -> rows("CustomerData").equals(Arrays.asList("1|5|" + IMEI))));
	}

	@Test
	public void serverMessageNotifiesTheDriverAndOkCloses() throws Exception {
		goOnline();
		backOffice.sendToDriver("##msg,1,please come to gate 2@@");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(drive(() -> shadowOf(nm).getAllNotifications().size() == 1));
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		notification.contentIntent.send(); // the driver taps it
		assertTrue(runUntil(() -> host.screen instanceof NotifyDialogActivity));
		assertEquals("please come to gate 2", ((TextView) host.screen.findViewById(R.id.tv_msg)).getText().toString());
		host.screen.findViewById(R.id.tv_ok).performClick();
		// Clicking OK finishes the dialog.
		assertTrue(host.screen.isFinishing());
	}

	/** A client connected to the stand-in the way the app connects, from LoginPref. */
	SocketClient connectedClient() throws InterruptedException {
		// SocketClient reads its address from these two LoginPref keys. The port is the server's,
		// which may have been chosen freely.
		app.getSharedPreferences("LoginPref", 0).edit().putString("TcpIp", "127.0.0.1")
				.putInt("TcpPort", backOffice.getTcpPort()).commit();
		SocketClient client = new SocketClient(app, null);
		client.connect();
		assertTrue(await(client::isConnected));
		return client;
	}

	@Test
	public void eachPopSendsTheOldestRowOfItsTableInItsFrame() throws Exception {
		SocketClient client = connectedClient();
		db.saveVehicleStatus(new StringContainer("##15,a"));
		db.saveVehicleStatus(new StringContainer("##07,b"));
		db.saveTaxiData(new StringWrapper("##10,x,@@"));
		db.saveTaxiData(new StringWrapper("##11,y,@@"));
		db.savePanicAlert(new PanicAlertRecord("##08,p"));
		db.saveErrorLog(new ErrorLogRecord("##12,e,@@"));

		db.popVehicleStatus(client);
		// The ping row (##15) is deleted as soon as it is sent, while the ##07 row waits for a
		// vehst reply.
		assertEquals(Arrays.asList("2|##07,b"), rows("VehicleStatus")); // a ping is not kept
		db.popVehicleStatus(client);
		db.popTaxiData(client);
		db.popTaxiData(client);
		db.popPanicAlert(client);
		db.popErrorLog(client);
		// Lines arrive in order over one socket, so waiting for the last one is enough before
		// comparing them all.
		assertTrue(await(() -> received("##12,e,@@")));
		// VehicleStatus frames get ",<id>,@@" appended, PanicAlert frames get ",<id>" with no
		// terminator, and TaxiData and ErrorLog rows go out as stored.
		assertEquals(Arrays.asList("##15,a,1,@@", "##07,b,2,@@", "##10,x,@@", "##11,y,@@", "##08,p,1", "##12,e,@@"),
				backOffice.getReceivedLines());
		// TaxiData, PanicAlert and ErrorLog rows are deleted by their pops, with no reply needed.
		assertEquals(0, rows("TaxiData").size() + rows("PanicAlert").size() + rows("ErrorLog").size());
	}

	/** Destroyed, the service ends its loop and socket and asks to be started again. */
	@Test
	public void aDestroyedServiceSendsNothingMore() throws Exception {
		connectedClient();
		ServiceController<DataSendService> service = Robolectric.buildService(DataSendService.class).create();
		Thread.sleep(500);
		service.destroy();
		db.saveVehicleStatus(new StringContainer("##03,a"));
		// The return value is ignored on purpose: nothing should arrive, so drive runs its full
		// 300 steps.
		drive(() -> !backOffice.getReceivedLines().isEmpty());
		assertEquals(Arrays.asList("1|##03,a"), rows("VehicleStatus"));
		assertTrue(backOffice.getReceivedLines().isEmpty());
		// After destroy, the service has asked for DataSendService to be started again.
		assertEquals(DataSendService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	static String[] media(String type, String id, String imei, String url) {
		// The eleven comma-separated fields of a media message.
		return new String[] { type, id, "ad", imei, "12.97", "77.59", "5", url, "2026-12-12", "10:00", "30" };
	}

	@Test
	public void mediaKeepsOneRowPerTypeAndAcknowledgesIt() throws Exception {
		SocketClient client = connectedClient();
		db.saveMediaData(media("vid", "7", IMEI, "http://127.0.0.1/a.mp4"), client, IMEI);
		db.saveMediaData(media("vid", "8", IMEI, "http://127.0.0.1/b.mp4"), client, IMEI);
		db.saveMediaData(media("vid", "9", OTHER, "http://127.0.0.1/c.mp4"), client, IMEI);
		db.saveMediaData(media("aid", "10", IMEI, "http://127.0.0.1/d.mp3"), client, IMEI);
		assertTrue(await(() -> received("##06,10,true,@@")));
		// Ids 7, 8 and 10 are acknowledged, but id 9 is not, because it names OTHER.
		assertEquals(Arrays.asList("##06,7,true,@@", "##06,8,true,@@", "##06,10,true,@@"), backOffice.getReceivedLines());
		// The second vid row replaces the first, and the aid row is kept as its own type, which
		// leaves two rows.
		assertEquals(2, rows("MediaData").size());
		assertEquals("http://127.0.0.1/b.mp4", db.getVideoUrl());
	}

	/** The stand-in writes a message; once it has arrived, MessageReader takes what is available. */
	void read(ServerConnection connection, String message) throws Exception {
		// sendToDriver returns false until the server has accepted a socket, so the call is
		// retried.
		assertTrue(await(() -> backOffice.sendToDriver(message)));
		assertTrue(await(() -> {
			try {
				// Bytes must be available before the reader runs, because a single MessageReader
				// pass takes only what has already arrived.
				return connection.socket.getInputStream().available() > 0;
			} catch (Exception e) {
				return false;
			}
		}));
		new MessageReader(connection).run();
	}

	@Test
	public void serverRepliesReachOnlyTheirRows() throws Exception {
		app.getSharedPreferences("GPSPref", 0).edit().putString("DeviceImeiNo", IMEI).commit();
		db.saveVehicleStatus(new StringContainer("##03,a"));
		db.saveVehicleStatus(new StringContainer("##04,b"));
		db.savePanicAlert(new PanicAlertRecord("##08,p"));
		// The raw socket is the one the server accepts last, so sendToDriver writes to it.
		ServerConnection connection = new ServerConnection(new SocketClient(app, null),
				new Socket("127.0.0.1", backOffice.getTcpPort()), null);

		read(connection, "##vehst,2@@");
		// vehst,2 deletes only row 2; row 1 stays queued.
		assertEquals(Arrays.asList("1|##03,a"), rows("VehicleStatus"));
		read(connection, "##panic,1@@");
		assertEquals(0, rows("PanicAlert").size());
		read(connection, "##alrt&6&" + OTHER + "@@");
		// The alrt for OTHER stores nothing, and the upper-case ALRT is still handled for this
		// device.
		read(connection, "##ALRT&5&" + IMEI + "@@");
		assertEquals(Arrays.asList("1|5|" + IMEI), rows("CustomerData"));
		// A pass with nothing new to read handles no message.
		new MessageReader(connection).run();
		assertEquals(Arrays.asList("1|5|" + IMEI), rows("CustomerData"));
	}
}
