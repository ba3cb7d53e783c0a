/*
 * Turns the two notification preferences into a daily repeating alarm that broadcasts to
 * TeeNotificationBroadcastReceiver, or cancels that alarm. It also enables or disables
 * RebootBroadcastReceiver to match, with defaults of off and "09:00" when the preferences are
 * unset.
 */
package net.cyraren.teenotifier.service2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Calendar;

import net.cyraren.teenotifier.receiver.RebootBroadcastReceiver;
import net.cyraren.teenotifier.receiver.TeeNotificationBroadcastReceiver;

public class NotificationScheduler {
	
	public void scheduleNotifications(Context context, SharedPreferences sharedPreferences) {
		// Programar la alarma diaria de las notificaciones

		final boolean notificationsOnce = sharedPreferences.getBoolean("notifications_once_day", false);
		final String notificationsDailyTime = sharedPreferences.getString("notifications_daily_time", "09:00");

		Intent notificationReceiverIntent = new Intent(context, TeeNotificationBroadcastReceiver.class);
		notificationReceiverIntent.setAction("tees_daily_notification_action");
		// The intent is built the same way on every call, so cancel(pi) matches an alarm set by an
		// earlier call. FLAG_CANCEL_CURRENT replaces any existing PendingIntent for it.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, notificationReceiverIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		if (notificationsOnce) {

			am.cancel(pi);

			// Expects "HH:mm". A value without a colon, or with non-numeric parts, throws.
			String[] splitTime = notificationsDailyTime.split(":");
			int hour = Integer.parseInt(splitTime[0]);
			int minute = Integer.parseInt(splitTime[1]);

			Calendar systemTime = Calendar.getInstance();
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, 0);

			// If today's time has already passed, the first alarm moves to tomorrow. For example,
			// at 21:30 with "09:00" it first fires at 09:00 the next day, then every INTERVAL_DAY
			// after that.
			if (systemTime.after(calendar)) {
				calendar.add(Calendar.DAY_OF_YEAR, 1);
			}

			// Planificamos la alarma repetida cada dia
			Log.i("TeeNotifier", "Planificando alarma a las " + notificationsDailyTime);

			am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);

			// Habilitamos el broadcast para el reboot del sistema en caso de que
			// las notificaciones esten activadas
			ComponentName receiverRebootBroadcast = new ComponentName(context, RebootBroadcastReceiver.class);
			PackageManager pm = context.getPackageManager();

			// The reboot receiver is enabled only while daily notifications are on, since alarms
			// set through AlarmManager do not survive a device restart.
			pm.setComponentEnabledSetting(receiverRebootBroadcast, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		} else {
			// Cancelar la alarma si la hubiera y desactivar el reboot
			// broadcast
			am.cancel(pi);

			// Deshabilitamos el reboot broadcast
			ComponentName receiverRebootBroadcast = new ComponentName(context, RebootBroadcastReceiver.class);
			PackageManager pm = context.getPackageManager();

			pm.setComponentEnabledSetting(receiverRebootBroadcast, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		}
	}
}
