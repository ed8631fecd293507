/*
 * Exercises the background side of the app under Robolectric. HotWordSvc refreshes its lists into
 * the shared preferences file and sets a refresh alarm. EventRecv turns boot, alarm and
 * connectivity broadcasts into service starts. UpdaterSvc checks for, downloads and verifies a
 * package, and DialogWrapper shows two dialogs. Services are built and started by hand, the test
 * waits for them to stop themselves, and then it reads the preferences, alarms, notifications and
 * started intents that the shadows recorded. StandInServer's switches make the server fail or hold
 * the package back; each is reset in a finally block, so a failed run cannot leave later tests
 * without answers.
 */
package com.baidu.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.baidu.search.other.EventRecv;
import com.baidu.search.services.HotWordSvc;
import com.baidu.search.services.UpdaterSvc;

import java.io.File;
import java.security.MessageDigest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

public class ServicesTest extends AppTestCase {
	/**
	 * The Robolectric application. Its preferences, files directory and started-service queue are
	 * what the assertions read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private SharedPreferences prefs() {
		// The services keep their lists, timestamps and update state in this file, so this name
		// must match theirs.
		return app.getSharedPreferences("BaiduSearch", Context.MODE_PRIVATE);
	}

	private UpdaterSvc startUpdater(int type) {
		Intent i = new Intent(app, UpdaterSvc.class).putExtra(UpdaterSvc.STARTUP_TYPE, type);
		// Starts the updater once with the given startup type and returns at once. Callers wait on
		// isStoppedBySelf or on update_state themselves.
		return Robolectric.buildService(UpdaterSvc.class, i).create().startCommand(0, 1).get();
	}

	private Intent nextService() {
		// Each call takes the next queued service intent, so calls consume starts in the order
		// they happened; an empty queue gives null.
		return shadowOf(app).getNextStartedService();
	}

	/** Starts a refresh run as EventRecv or the app starts it, and waits for it to stop itself. */
	private void runHotWords(Intent start) throws Exception {
		ServiceController<HotWordSvc> run = Robolectric.buildService(HotWordSvc.class, start).create().startCommand(0, 1);
		waitUntil(() -> shadowOf(run.get()).isStoppedBySelf());
		// Destroying the finished run lets the next run create a fresh service.
		run.destroy();
	}

	/** The one refresh alarm, which is due six hours on and goes to EventRecv. */
	private Intent refreshAlarm() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Exactly one alarm must be set, so a refresh that added a second alarm instead of
		// replacing the first fails here.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		long sixHours = System.currentTimeMillis() + HotWordSvc.HOTWORD_UPDATE_INTERVAL;
		// The trigger time may differ from now plus the interval by less than 60000 ms, which
		// covers the time between setting the alarm and this check.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - sixHours) < 60000);
		// The alarm's PendingIntent is opened to get the intent it would deliver, so a test can
		// hand that intent to EventRecv itself.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(EventRecv.class.getName(), fired.getComponent().getClassName());
		assertEquals(HotWordSvc.ACTION_HOTWORD_UPDATING, fired.getAction());
		return fired;
	}

	@Test
	public void hotWordServiceRefreshesStaleListsThenSetsItsTimer() throws Exception {
		runHotWords(new Intent(app, HotWordSvc.class).putExtra("hotword_startup_type", "user_activated"));
		// Each list is text with one entry per line and tab-separated fields. A hot word entry is
		// the word, its search link with a leading "_", and its search count, here 12000 for
		// "weather".
		assertTrue(prefs().getString("hotword_list", "").startsWith(
				"weather\t_http://r10.mo.search.example/websearch.gbza?pn=0&rn=10&word=weather\t12000\n"));
		assertTrue(prefs().getString("novel_list", "").startsWith("Fantasy\tThe Dragon Road\tLin Feng\t_http"));
		assertTrue(prefs().getString("news_list", "").startsWith("Lions win the football derby\t2026-12-14\t"));
		// The picture list ends with its last entry: the kind "image", a thumbnail address and a
		// search link with a leading "_".
		assertTrue(prefs().getString("picture_list", "").endsWith(
				"image\thttp://r10.mo.search.example/photos/thumb.png?word=cats&n=0"
						+ "\t_http://r10.mo.search.example/imgsearch.gbza?pn=0&rn=10&word=cats"));
		Intent fired = refreshAlarm();

		// six hours on the lists are stale, and the alarm refreshes them, then checks for an update
		prefs().edit().putLong("hw_last_update", 0).putLong("novel_last_update", 0)
				.putLong("news_last_update", 0).putLong("picture_last_update", 0).commit();
		// Clearing the started services makes nextService return the start made by EventRecv
		// below, not one left over from the first run.
		shadowOf(app).clearStartedServices();
		new EventRecv().onReceive(app, fired);
		runHotWords(nextService());
		assertTrue(prefs().getLong("hw_last_update", 0) > 0 && prefs().getLong("picture_last_update", 0) > 0);
		refreshAlarm();
		// Once the refresh start has been taken, the next queued start is UpdaterSvc.
		assertEquals(UpdaterSvc.class.getName(), nextService().getComponent().getClassName());
	}

	@Test
	public void aRefreshWhoseRequestFailsAlsoStopsAndSetsItsTimer() throws Exception {
		// setAnswering(false) makes every request answer 503. The finally block turns answers back
		// on even if the run throws.
		StandInServer.setAnswering(false);
		try {
			runHotWords(new Intent(app, HotWordSvc.class).putExtra("hotword_startup_type", "network_connected"));
		} finally {
			StandInServer.setAnswering(true);
		}
		// The failed refresh is not recorded as done, so hw_last_update stays 0, and the alarm is
		// still set.
		assertEquals(0, prefs().getLong("hw_last_update", 0));
		refreshAlarm();
	}

	@Test
	public void newsFreshnessFollowsTheNewsTimestamp() {
		long now = System.currentTimeMillis();
		// With hw_last_update at now and news_last_update at 0 the news list is stale; swapping
		// the two makes it fresh. So for R.string.news only the news timestamp counts.
		prefs().edit().putLong("hw_last_update", now).putLong("news_last_update", 0).commit();
		assertTrue(HotWordSvc.isOutofDate(app, R.string.news));
		prefs().edit().putLong("hw_last_update", 0).putLong("news_last_update", now).commit();
		assertTrue(!HotWordSvc.isOutofDate(app, R.string.news));
	}

	private boolean toldFound() {
		// True when any recorded broadcast has this action and update_state 1, the same state the
		// preferences are checked for below.
		for (Intent b : shadowOf(app).getBroadcastIntents()) {
			if ("{25E70921-A4CC-4822-892E-0F53999C0568}".equals(b.getAction()) && b.getIntExtra("update_state", 0) == 1)
				return true;
		}
		return false;
	}

	@Test
	public void updaterChecksDownloadsAndOffersTheInstall() throws Exception {
		UpdaterSvc check = startUpdater(UpdaterSvc.STARTUP_TYPE_NORMAL);
		waitUntil(() -> shadowOf(check).isStoppedBySelf());
		assertTrue(toldFound());
		assertEquals(1, prefs().getInt("update_state", 0));
		// ver and both texts come from the server's offer. The server sends a backslash followed
		// by n, and update_desc_detail holds a real line break in its place.
		assertEquals(2, prefs().getInt("update_ver", 0));
		assertEquals("Version 2.0 is available", prefs().getString("update_desc_display", ""));
		assertEquals("Version 2.0\nFaster search", prefs().getString("update_desc_detail", ""));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The offer is posted as a notification whose id is R.string.update.
		assertNotNull(shadowOf(nm).getNotification(R.string.update));

		// a second tap while it downloads cancels it, back to the offer
		StandInServer.setHoldingPackage(true);
		Intent tap = new Intent(app, UpdaterSvc.class).putExtra(UpdaterSvc.STARTUP_TYPE, UpdaterSvc.STARTUP_TYPE_NOTIFICATION);
		ServiceController<UpdaterSvc> download = Robolectric.buildService(UpdaterSvc.class, tap).create().startCommand(0, 1);
		try {
			// The service has not yet stopped, which confirms the download is under way before the
			// second startCommand, with start id 2, cancels it.
			assertFalse(shadowOf(download.get()).isStoppedBySelf());
			download.startCommand(0, 2);
		} finally {
			StandInServer.setHoldingPackage(false);
		}
		waitUntil(() -> shadowOf(download.get()).isStoppedBySelf());
		// After the cancel the state is 1 again, the same offer state as after the check.
		assertEquals(1, prefs().getInt("update_state", 0));

		// A third start, with nothing held, downloads the whole package; state 3 marks it as
		// downloaded.
		startUpdater(UpdaterSvc.STARTUP_TYPE_NOTIFICATION);
		waitUntil(() -> prefs().getInt("update_state", 0) == 3);
		// The file lies in the files directory under update_localfilename. Its size and its MD5,
		// written as lowercase hex with two digits per byte, must equal what the server announced.
		File pkg = new File(app.getFilesDir(), prefs().getString("update_localfilename", ""));
		byte[] bytes = java.nio.file.Files.readAllBytes(pkg.toPath());
		assertEquals(prefs().getInt("update_filesize", 0), bytes.length);
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
			md5.append(String.format("%02x", b & 0xff));
		assertEquals(prefs().getString("update_md5", ""), md5.toString());

		// non-market installs off: the settings dialog; on: the install itself
		startUpdater(UpdaterSvc.STARTUP_TYPE_NOTIFICATION);
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogWrapper.class.getName(), dialog.getComponent().getClassName());
		assertEquals(1, dialog.getIntExtra("dialog_id", 0));
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		startUpdater(UpdaterSvc.STARTUP_TYPE_NOTIFICATION);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the downloaded file's absolute path.
		assertEquals(pkg.getAbsolutePath(), install.getData().getPath());
	}

	@Test
	public void aPackageWithTheWrongMd5EndsInTheFailedState() throws Exception {
		UpdaterSvc check = startUpdater(UpdaterSvc.STARTUP_TYPE_NORMAL);
		waitUntil(() -> shadowOf(check).isStoppedBySelf());
		assertEquals(1, prefs().getInt("update_state", 0));
		// A digest of the right length that does not match the served bytes makes verification
		// fail after the download.
		prefs().edit().putString("update_md5", "0123456789abcdef0123456789abcdef").commit();
		startUpdater(UpdaterSvc.STARTUP_TYPE_NOTIFICATION);
		waitUntil(() -> prefs().getInt("update_state", 0) == 4);
		// The failed package is deleted, leaving the files directory empty.
		assertEquals(0, app.getFilesDir().list().length);
	}

	@Test
	public void receiverStartsServicesOnBootTimerAndConnection() throws Exception {
		EventRecv recv = new EventRecv();
		recv.onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
		// Boot queues the hot word service with boot_complete and then the updater with type 1, in
		// that order.
		Intent hot = nextService();
		assertEquals(HotWordSvc.class.getName(), hot.getComponent().getClassName());
		assertEquals("boot_complete", hot.getStringExtra("hotword_startup_type"));
		Intent upd = nextService();
		assertEquals(UpdaterSvc.class.getName(), upd.getComponent().getClassName());
		assertEquals(1, upd.getIntExtra(UpdaterSvc.STARTUP_TYPE, 0));
		runHotWords(hot);
		refreshAlarm();

		// The alarm action, delivered by hand, starts a refresh marked timer_activated.
		recv.onReceive(app, new Intent("com.baidu.search.HOTWORD_UPDATING"));
		assertEquals("timer_activated", nextService().getStringExtra("hotword_startup_type"));

		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		recv.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected));
		// A connected Wi-Fi network starts a refresh marked network_connected.
		assertEquals("network_connected", nextService().getStringExtra("hotword_startup_type"));
		NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
		recv.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost));
		// A lost connection starts nothing, so the queue is empty and gives null.
		assertNull(nextService());
	}

	@Test
	public void dialogWrapperAsksForNonMarketInstallsAndReportsABadFile() {
		// Dialog id 1 asks to allow non-market installs. Its positive button opens the application
		// settings and finishes the wrapper.
		Intent ask = new Intent(app, DialogWrapper.class).putExtra(DialogWrapper.DIALOG_ID, 1);
		DialogWrapper w = Robolectric.buildActivity(DialogWrapper.class, ask).setup().get();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.allow_install_non_market_detail), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(w).getNextStartedActivity().getAction());
		assertTrue(w.isFinishing());

		Intent bad = new Intent(app, DialogWrapper.class).putExtra(DialogWrapper.DIALOG_ID, 2);
		// Dialog id 2 reports a bad update file, and its positive button finishes the wrapper.
		DialogWrapper w2 = Robolectric.buildActivity(DialogWrapper.class, bad).setup().get();
		AlertDialog d2 = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.update_file_error), shadowOf(d2).getMessage().toString());
		d2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(w2.isFinishing());
	}
}
