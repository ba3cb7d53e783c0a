/*
 * On any broadcast, whatever its action, asks NotificationScheduler to schedule the notifications
 * again from the default shared preferences.
 */
package net.cyraren.teenotifier.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import net.cyraren.teenotifier.service2.NotificationScheduler;

/**
 * Vuelve a programar la alarma diaria tras reiniciar el dispositivo
 */
public class RebootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		new NotificationScheduler().scheduleNotifications(context, PreferenceManager.getDefaultSharedPreferences(context));
	}
}
