// The start: plays the app's host (a device, here Robolectric) with the back-office stand-in running.
// Run with: mvn -q test -Dtest=AppLauncher [-Duser=ravi -Dpassword=ravi123]
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backoffice.BackOffice;

import com.braravel.qsonlinemeter.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	/** The registered device of the stand-in's driver. */
	public static final String DEVICE_ID = "000000000000000";

	/** The screen on top, and the services created so far. */
	public Activity screen;
	public final List<Service> services = new ArrayList<>();

	/**
	 * Plays the device: its clock shows the real time, an app of SDK 19 holds its manifest's
	 * permissions from install, the phone's id is the stand-in driver's registered one, and it
	 * plays sound: Robolectric's MediaPlayer knows only the data sources registered (else
	 * RingtoneManager.getRingtone answers null) and every stream starts at volume 0, so the
	 * bundled booking tone is registered and the ring volume turned up, as on a phone.
	 */
	public static void prepareDevice() {
		SystemClock.setCurrentTimeMillis(new Date().getTime());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName()
				+ "/" + com.braravel.qsonlinemeter.R.raw.booking_tone), new ShadowMediaPlayer.MediaInfo(3000, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
	}

	@Test
	public void launch() throws Exception {
		BackOffice backOffice = BackOffice.start(0, 0, null);
		try {
			System.setProperty("backoffice.url", backOffice.getBaseUrl());
			prepareDevice();
			screen = Robolectric.buildActivity(MainActivity.class,
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
			runUntil(() -> !(screen instanceof MainActivity), 15000);
			run(2000);
			String user = System.getProperty("user");
			if (user != null && screen.findViewById(com.braravel.qsonlinemeter.R.id.etusername) != null) {
				print();
				((TextView) screen.findViewById(com.braravel.qsonlinemeter.R.id.etusername)).setText(user);
				((TextView) screen.findViewById(com.braravel.qsonlinemeter.R.id.etpassword))
						.setText(System.getProperty("password", ""));
				screen.findViewById(com.braravel.qsonlinemeter.R.id.signbtn).performClick();
				Activity login = screen;
				runUntil(() -> screen != login, 15000);
				run(3000);
			}
			print();
		} finally {
			backOffice.stop();
		}
	}

	/**
	 * Lets the main looper and the app's background tasks run for the given time, opening each
	 * activity the app starts and creating each service, as the platform would.
	 */
	public void run(long millis) throws InterruptedException {
		runUntil(() -> false, millis);
	}

	/** As run, but stops as soon as done answers true; returns whether it did. */
	public boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
			}
			Intent service;
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> type = serviceClass(service);
				Service running = services.stream().filter(s -> s.getClass() == type).findFirst().orElse(null);
				// A service already created only gets the new start command, as on a device.
				if (running != null) running.onStartCommand(service, 0, 1);
				else services.add(Robolectric.buildService(type, service).create().startCommand(0, 1).get());
			}
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> activityClass(Intent intent) {
		return (Class<? extends Activity>) load(intent);
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Service> serviceClass(Intent intent) {
		return (Class<? extends Service>) load(intent);
	}

	static Class<?> load(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Prints the screen reached, its visible text, and any dialog or toast shown over it. */
	public void print() {
		StringBuilder text = new StringBuilder();
		collect(screen.getWindow().getDecorView(), text);
		System.out.println("Screen: " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finishing)" : ""));
		System.out.println(text);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			StringBuilder dialogText = new StringBuilder();
			collect(dialog.getWindow().getDecorView(), dialogText);
			System.out.println("Dialog:\n" + dialogText);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
