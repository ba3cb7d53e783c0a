/*
 * Tests the notification side of the app. Settings schedule a daily alarm and enable or disable
 * the reboot receiver with it, and the reboot receiver schedules that alarm again. A GCM push is
 * stored, merged with the cached list and shown in the grid, and the alarm actions build a summary
 * notification from TEE_LIST_FILE_UPDATE_JSON. Robolectric's shadows expose the alarms,
 * notification 1 and component states, and handle runs TeeNotificationIntentService's
 * onHandleIntent on a worker thread that it joins.
 */
package net.cyraren.teenotifier.service;

import static net.cyraren.teenotifier.TestServer.start;
import static net.cyraren.teenotifier.TestServer.startApp;
import static net.cyraren.teenotifier.TestServer.tee;
import static net.cyraren.teenotifier.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.GridView;

import java.util.Arrays;
import java.util.Calendar;

import net.cyraren.teenotifier.R;
import net.cyraren.teenotifier.activity.ImageListActivity;
import net.cyraren.teenotifier.activity.SettingsActivity;
import net.cyraren.teenotifier.receiver.RebootBroadcastReceiver;
import net.cyraren.teenotifier.receiver.TeeNotificationBroadcastReceiver;
import net.cyraren.teenotifier.storage.FileStorage;
import net.cyraren.teenotifier.to.TeeInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;

import teeserver.TeeServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	private int rebootReceiverState() {
		// The state the app set for the reboot receiver, which settings switch on and off together
		// with the daily alarm.
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, RebootBroadcastReceiver.class));
	}

	/**
	 * Next time at hour:minute with seconds zeroed: today if still ahead, else tomorrow; called at
	 * 10:00 with (9, 0), it gives tomorrow 09:00. Milliseconds keep their current value, hence the
	 * 1000 ms tolerance in the assertions.
	 */
	private long dailyAt(int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		if (Calendar.getInstance().after(calendar)) {
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		return calendar.getTimeInMillis();
	}

	private TeeNotificationIntentService handle(Intent intent) throws Exception {
		// create() only runs onCreate; the IntentService queue is never used, so onHandleIntent is
		// called directly below.
		TeeNotificationIntentService service = Robolectric.buildService(TeeNotificationIntentService.class, intent).create().get();
		// Como en el IntentService, fuera del hilo principal
		Thread worker = new Thread(() -> service.onHandleIntent(intent));
		worker.start();
		// Joining makes the call finish before the test reads files and notifications.
		worker.join();
		return service;
	}

	private Notification summary() {
		// The summary is expected under notification id 1; null means nothing was posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void settingsScheduleTheDailyAlarmAndTheRebootReceiver() {
		ImageListActivity activity = startApp(false);
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// The settings screen is set up before the edits, and each commit below is expected to
		// reschedule the alarm.
		Robolectric.buildActivity(SettingsActivity.class, settings).setup();

		prefs.edit().putString("notifications_daily_time", "00:00").putBoolean("notifications_once_day", true).commit();
		// 00:00 has nearly always passed today, so the alarm falls on tomorrow's midnight, and it
		// repeats daily.
		assertEquals(dailyAt(0, 0), alarms.peekNextScheduledAlarm().triggerAtTime, 1000);
		assertTrue(dailyAt(0, 0) > System.currentTimeMillis());
		assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, rebootReceiverState());

		prefs.edit().putString("notifications_daily_time", "23:59").commit();
		// Changing the time replaces the alarm instead of adding a second one.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(dailyAt(23, 59), alarms.peekNextScheduledAlarm().triggerAtTime, 1000);

		prefs.edit().putBoolean("notifications_once_day", false).commit();
		// Turning the daily mode off removes the alarm and disables the reboot receiver.
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, rebootReceiverState());
	}

	@Test
	public void bootSetsTheDailyAlarmAgain() {
		prefs.edit().putBoolean("notifications_once_day", true).commit();
		new RebootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// With no stored time, the rebuilt alarm is expected at 09:00.
		assertEquals(dailyAt(9, 0), alarms.peekNextScheduledAlarm().triggerAtTime, 1000);
	}

	@Test
	public void gcmPushStoresMergesAndReloadsTheGrid() throws Exception {
		TeeServer server = start("camisetas", tee("m1", "tee1.png"),
				tee("m2", "tee1.png", "\"newTee\":true"));
		try {
			ImageListActivity activity = startApp(false);
			GridView grid = (GridView) activity.findViewById(R.id.gridview);
			waitFor(() -> grid.getAdapter() != null);

			// The push brings m1 with a new image and m3 with none.
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
					.putExtra("tees", "[" + tee("m1", "tee2.png") + "," + tee("m3", "") + "]");
			app.sendBroadcast(push.setClass(app, TeeNotificationBroadcastReceiver.class));
			// Running the looper delivers the broadcast, whose receiver starts the service; handle
			// then runs that started intent.
			shadowOf(Looper.getMainLooper()).idle();
			handle(shadowOf(app).getNextStartedService());

			// Both files must drop m3, which has no image, and hold m1's tee2.png marked newTee
			// true.
			for (String file : Arrays.asList("TEE_LIST_FILE_JSON", "TEE_LIST_FILE_UPDATE_JSON")) {
				String stored = FileStorage.readFile(app, file);
				assertFalse(stored.contains("m3"));
				assertTrue(stored.contains("tee2.png\",\"imageBackground\":null,\"newTee\":true"));
			}
			String merged = FileStorage.readFile(app, "TEE_LIST_FILE_JSON");
			// The old tee1.png entry for m1 must be gone from the merged list, and the pushed m1
			// must come before m2.
			assertFalse(merged.contains("tee1.png\",\"imageBackground\":null,\"newTee\":false},{\"marketplace\":{\"code\":\"m1\""));
			assertTrue(merged.indexOf("tee2.png") < merged.indexOf("\"m2\""));
			// m2, last in the list and served with newTee true, must no longer end with it, and no
			// tee1.png entry may carry it.
			assertFalse(merged.contains("true}]") || merged.contains("tee1.png\",\"imageBackground\":null,\"newTee\":true"));

			ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
			// The push also sets an alarm one minute ahead on the elapsed-realtime clock.
			assertEquals(SystemClock.elapsedRealtime() + 60000L, alarm.triggerAtTime, 1000);

			// The grid reloads to the two merged tees, with the pushed m1 first.
			waitFor(() -> grid.getAdapter().getCount() == 2
					&& ((TeeInformation) grid.getAdapter().getItem(0)).getImageURL().endsWith("tee2.png"));
		} finally {
			server.server.stop(0);
		}
	}

	@Test
	public void sendErrorsAndDeletedMessagesChangeNoFile() throws Exception {
		for (String type : Arrays.asList("send_error", "deleted_messages")) {
			handle(new Intent().putExtra("message_type", type).putExtra("tees", "[" + tee("m1", "tee1.png") + "]"));
		}
		// Neither message type writes a file, so the app's files directory stays empty.
		assertEquals(0, app.fileList().length);
	}

	@Test
	public void updateAlarmPostsOneLinePerMarketplace() throws Exception {
		FileStorage.writeFile(app, "TEE_LIST_FILE_UPDATE_JSON",
				"[" + tee("a", "1.png") + "," + tee("b", "2.png") + "," + tee("b", "3.png") + "]");
		prefs.edit().putBoolean("notifications_enabled", true).commit();
		handle(new Intent("tees_update_alarm_action"));

		CharSequence[] lines = summary().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		// Lines group tees by marketplace: one for a, and one counting b's two tees.
		assertEquals(2, lines.length);
		assertTrue(Arrays.asList(lines[0].toString(), lines[1].toString())
				.containsAll(Arrays.asList("Nueva camiseta en Tienda a", "2 camisetas nuevas en Tienda b")));
		// Posting consumes the update file.
		assertFalse(FileStorage.fileExists(app, "TEE_LIST_FILE_UPDATE_JSON"));
	}

	@Test
	public void disabledNotificationsPostNothingButConsumeTheFile() throws Exception {
		FileStorage.writeFile(app, "TEE_LIST_FILE_UPDATE_JSON", "[" + tee("a", "1.png") + "]");
		prefs.edit().putBoolean("notifications_enabled", false).commit();
		handle(new Intent("tees_update_alarm_action"));
		assertNull(summary());
		// With notifications disabled the file is still deleted, so the tees it held are never
		// announced later.
		assertFalse(FileStorage.fileExists(app, "TEE_LIST_FILE_UPDATE_JSON"));
	}

	@Test
	public void eachAlarmActsOnlyInItsMode() throws Exception {
		FileStorage.writeFile(app, "TEE_LIST_FILE_UPDATE_JSON", "[" + tee("a", "1.png") + "]");
		prefs.edit().putBoolean("notifications_enabled", true).putBoolean("notifications_once_day", false).commit();
		handle(new Intent("tees_daily_notification_action"));
		// With once-a-day off, the daily action posts nothing.
		assertNull(summary());

		prefs.edit().putBoolean("notifications_once_day", true).commit();
		handle(new Intent("tees_update_alarm_action"));
		assertNull(summary());
		// With once-a-day on, the update alarm posts nothing and leaves the file for the daily
		// action.
		assertTrue(FileStorage.fileExists(app, "TEE_LIST_FILE_UPDATE_JSON"));

		handle(new Intent("tees_daily_notification_action"));
		// The daily action then posts a single line for marketplace a.
		assertEquals(1, summary().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
	}
}
