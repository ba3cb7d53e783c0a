package net.cyraren.teenotifier.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import net.cyraren.teenotifier.service.TeeNotificationIntentService;

/**
 * Receiver para recibir las notificaciones de la extension GCM
 */
public class TeeNotificationBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Start the service, keeping the device awake while it is launching.
        ComponentName comp = new ComponentName(context.getPackageName(),
                TeeNotificationIntentService.class.getName());
        // The wake lock is held until the service calls completeWakefulIntent. The intent keeps
        // its action and extras, so GCM messages and both alarm actions reach the same service.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
