/*
 * Reschedules the daily notification alarm through NotificationScheduler whenever either of the
 * two notification preferences changes; every other key is ignored.
 */
package net.cyraren.teenotifier.service2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Listener que replanifica las notificaciones si cambian las preferencias relacionadas con notificaciones
 */
public class NotificationPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

	private Context context;

	public NotificationPreferenceListener(Context context) {
		this.context = context;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("notifications_once_day".equals(key)
				|| "notifications_daily_time".equals(key)) {
			new NotificationScheduler().scheduleNotifications(context, sharedPreferences);
		}
	}
}
