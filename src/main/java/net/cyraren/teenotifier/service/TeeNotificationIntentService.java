/*
 * Handles, on the IntentService worker thread, the intents that TeeNotificationBroadcastReceiver
 * forwards here. A GCM message of type "gcm" carries a JSON list of tees: those without URLs are
 * dropped, the rest are flagged new, their images are loaded, and they are merged into a main list
 * file and a pending update file. A one-minute alarm is then reset and a local ACTION_UPDATE_TEES
 * broadcast is sent. That alarm, or a daily action, comes back here, and depending on the
 * once-per-day preference one of them consumes the pending file and may show a per-marketplace
 * summary notification.
 */
package net.cyraren.teenotifier.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.cyraren.teenotifier.R;
import net.cyraren.teenotifier.activity.ImageListActivity;
import net.cyraren.teenotifier.service2.ImageLoader;
import net.cyraren.teenotifier.storage.FileStorage;
import net.cyraren.teenotifier.storage.JsonListMapper;
import net.cyraren.teenotifier.receiver.TeeNotificationBroadcastReceiver;
import net.cyraren.teenotifier.to.TeeInformation;

/**
 * Intent service que trata las notificaciones que llegan por GCM
 */
public class TeeNotificationIntentService extends IntentService {

    /**
     * One mapper serves every read and write here, so the GCM payload, the main list file and the
     * pending update file all share the same TeeInformation list format.
     */
    private JsonListMapper jsonMapper = new JsonListMapper(TeeInformation.class);

    public TeeNotificationIntentService() {
        // IntentService uses this name for its worker thread and handles queued intents there one
        // at a time.
        super("TeeNotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The daily path acts only when the once-per-day preference is true, and the alarm path
        // below only when it is false, so a given pending update is summarised by just one of
        // them.
        if ("tees_daily_notification_action".equals(intent.getAction())) {
            try {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                boolean notifyOncePerDay = sharedPref.getBoolean("notifications_once_day", false);

                if (notifyOncePerDay) {
                    // If nothing has been stored since the last summary, the file is missing and
                    // openFileInput throws FileNotFoundException, which the catch below just logs.
                    String tmpTeeListJson = FileStorage.readFile(getApplicationContext(), "TEE_LIST_FILE_UPDATE_JSON");
                    ArrayList<TeeInformation> notificationList = (ArrayList<TeeInformation>)jsonMapper.fromJson(tmpTeeListJson);
                    // The pending file is deleted before the enabled check, so updates that arrive
                    // while notifications are off are discarded, not kept for later.
                    FileStorage.deleteFile(getApplicationContext(), "TEE_LIST_FILE_UPDATE_JSON");

                    boolean notificationsEnabled = sharedPref.getBoolean("notifications_enabled", false);
                    if (notificationsEnabled) {
                        showSummaryNotification(notificationList);
                    }
                }
            } catch (IOException e) {
                Log.e("TeeNotifier", "Error tratando informacion recibida en la notificacion", e);
            }

        } else if ("tees_update_alarm_action".equals(intent.getAction())) {
            try {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                boolean notifyOncePerDay = sharedPref.getBoolean("notifications_once_day", false);

                // The alarm fires one minute after a GCM message. It is skipped when summaries are
                // batched daily, so the pending file keeps growing until the daily path reads it.
                if (!notifyOncePerDay) {
                    String tmpTeeListJson = FileStorage.readFile(getApplicationContext(), "TEE_LIST_FILE_UPDATE_JSON");
                    ArrayList<TeeInformation> notificationList = (ArrayList<TeeInformation>)jsonMapper.fromJson(tmpTeeListJson);
                    FileStorage.deleteFile(getApplicationContext(), "TEE_LIST_FILE_UPDATE_JSON");

                    boolean notificationsEnabled = sharedPref.getBoolean("notifications_enabled", false);
                    if (notificationsEnabled) {
                        showSummaryNotification(notificationList);
                    }
                }
            } catch (IOException e) {
                Log.e("TeeNotifier", "Error tratando informacion recibida en la notificacion", e);
            }

        } else {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String message_type = gcm.getMessageType(intent);

            // A message with no extras is ignored. Only the "gcm" type carries a tee list; the two
            // error types are just logged.
            if (!extras.isEmpty()) {
                if ("send_error".equals(message_type)) {
                    Log.e("TeeNotifier", "Error de envio: " + extras.toString());
                } else if ("deleted_messages".equals(message_type)) {
                    Log.e("TeeNotifier", "Mensaje borrado en el servidor: " + extras.toString());
                } else if ("gcm".equals(message_type)) {
                    String tmpNotificationListJson = extras.getString("tees");
                    try {
                        ArrayList<TeeInformation> notificationList = (ArrayList<TeeInformation>) jsonMapper.fromJson(tmpNotificationListJson);

                        // Recorremos la lista de notificaciones descartando las camisetas sin urls
                        Iterator<TeeInformation> iterator = notificationList.iterator();
                        // Removing through the iterator avoids ConcurrentModificationException on
                        // the ArrayList. Each entry that survives is flagged as new before it is
                        // saved.
                        while (iterator.hasNext()) {
                            TeeInformation information = iterator.next();
                            if (!information.hasUrls()) {
                                iterator.remove();
                            } else {
                                information.setNewTee(true);
                            }
                        }

                        notifyTees(notificationList);
                        // The main list file is never deleted by this service. The update file is
                        // read and deleted by the summary paths, so it holds only what arrived
                        // since the last summary.
                        saveTees(notificationList, "TEE_LIST_FILE_JSON");
                        saveTees(notificationList, "TEE_LIST_FILE_UPDATE_JSON");

                        Intent notificationIntent = new Intent(this, TeeNotificationBroadcastReceiver.class);
                        notificationIntent.setAction("tees_update_alarm_action");
                        // Request code 0 and the fixed action make this PendingIntent match any
                        // earlier one, and FLAG_CANCEL_CURRENT plus cancel drop the old alarm. A
                        // burst of messages therefore gives one summary: messages at t=0 s and
                        // t=40 s give a single alarm near t=100 s.
                        PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager notificationAlarm = (AlarmManager) getSystemService(ALARM_SERVICE);
                        notificationAlarm.cancel(notificationPendingIntent);
                        // ELAPSED_REALTIME_WAKEUP wakes the device. The broadcast goes to
                        // TeeNotificationBroadcastReceiver, which starts this service again with
                        // the alarm action.
                        notificationAlarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime()  + 60000L, notificationPendingIntent);

                        // A local broadcast reaches only receivers registered in this app's
                        // process, telling them the stored lists have changed.
                        Intent updateIntent = new Intent("ACTION_UPDATE_TEES");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
                    } catch (IOException e) {
                        Log.e("TeeNotifier", "Error tratando informacion recibida en la notificacion", e);
                    }
                }
            }
        }

        // Reached after every branch, this releases the wake lock that startWakefulService took in
        // the receiver before starting this service.
        TeeNotificationBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Muestra una notificacion por el sistema con un listado de camisetas nuevas
     * @param tees listado de camisetas que se muestran en una notificacion del sistema
     */
    private void showSummaryNotification(List<TeeInformation> tees) {
        NotificationCompat.Builder builder;
        NotificationCompat.InboxStyle notificationContent;
        Notification notification;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Sound and vibration default to off, and the ringtone defaults to null, which below means
        // the system default notification sound.
        boolean notificationsSound = sharedPref.getBoolean("notifications_sound", false);
        String notificationsSoundRingtone = sharedPref.getString("notifications_ringtone", null);
        boolean notificationsSoundVibration = sharedPref.getBoolean("notifications_vibration", false);

        Intent intent = new Intent(this, ImageListActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        builder = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(getString(R.string.notifications_text))
                .setContentText(getString(R.string.notifications_detail))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pIntent)
                .setAutoCancel(true);

        notificationContent = new NotificationCompat.InboxStyle();
        notificationContent.setBigContentTitle(getString(R.string.notifications_report_title));

        // Counts tees per marketplace description. For two tees from marketplace A and one from B,
        // the map becomes {A=2, B=1}.
        Map<String, Integer> marketplaceCount = new HashMap<String, Integer>();
        for (TeeInformation information : tees) {
            String marketplace = information.getMarketplace().getDescription();
            if (marketplaceCount.containsKey(marketplace)) {
                marketplaceCount.put(marketplace, marketplaceCount.get(marketplace) + 1);
            } else {
                marketplaceCount.put(marketplace, 1);
            }
        }

        // HashMap iteration gives no fixed order for the lines. In the example, B gets the
        // singular string with only its name, and A gets the multiple string with the count 2 and
        // then its name.
        for (Map.Entry<String, Integer> entry : marketplaceCount.entrySet()) {
            if (entry.getValue() == 1) {
                notificationContent.addLine(String.format(getString(R.string.notifications_report_single), entry.getKey()));
            } else if (entry.getValue() > 1) {
                notificationContent.addLine(String.format(getString(R.string.notifications_report_multiple), entry.getValue(), entry.getKey()));
            }
        }

        builder.setStyle(notificationContent);
        if (notificationsSound) {
            Uri ringtone = null;
            if (notificationsSoundRingtone != null) {
                ringtone = Uri.parse(notificationsSoundRingtone);
            } else {
                ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            builder.setSound(ringtone);
        }
        if (notificationsSoundVibration) {
            // An Android vibration pattern starts with a delay, so this waits 100 ms and then
            // vibrates for 100 ms once.
            long[] vibrationPattern = {100, 100};
            builder.setVibrate(vibrationPattern);
        }


        notification = builder.build();

        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes each summary replace the previous one instead of stacking.
        manager.notify(1, notification);

        SharedPreferences.Editor editor = sharedPref.edit();
        // Stores when the last summary was shown; commit writes it synchronously, which is
        // acceptable on this worker thread.
        editor.putLong("notifications_last", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Descarga la informacion relativa a las nuevas camisetas
     * @param tees listado de camisetas
     */
    private void notifyTees(List<TeeInformation> tees) {
        // Creates a separate ImageLoader for each tee, passing it this service as context and the
        // tee whose bitmap it downloads.
        for (TeeInformation ti : tees) {
            ImageLoader imgLoader = new ImageLoader(this, ti);
            imgLoader.downloadBitmap();
        }
    }

    /**
     * Almacena el listado de camisetas en un determinado fichero en formato JSON
     * @param tees listado de camisetas a guardar en un fichero
     * @param fileName nombre del fichero donde se guarda el listado de camisetas
     * @throws IOException en caso de error al guardar la informacion en el fichero
     */
    private void saveTees(List<TeeInformation> tees, String fileName) throws IOException {
        // Merges by marketplace: every stored tee whose marketplace code appears among the
        // incoming tees is replaced by the incoming batch.
        if (FileStorage.fileExists(getApplicationContext(), fileName)) {
            Set<String> teesToRemove = new HashSet<String>();
            for (TeeInformation information : tees) {
                teesToRemove.add(information.getMarketplace().getCode());
            }

            String tmpTeeListJson = FileStorage.readFile(getApplicationContext(), fileName);
            ArrayList<TeeInformation> teeInfos = (ArrayList<TeeInformation>) jsonMapper.fromJson(tmpTeeListJson);
            // Example: stored [x(A), y(B)] and incoming [z(A)] give teesToRemove {A}, x is
            // removed, y loses its new flag, and the saved list is [z, y].
            for (String code : teesToRemove) {
                Iterator<TeeInformation> it = teeInfos.iterator();
                while (it.hasNext()) {
                    TeeInformation elem = it.next();
                    // Flags are cleared only while scanning for a code. With an empty incoming
                    // list the outer loop never runs, so the stored list and its flags are
                    // rewritten unchanged.
                    elem.setNewTee(false);
                    if (elem.getMarketplace().getCode().equals(code)) {
                        it.remove();
                    }
                }
            }

            // New tees go to the front, so the newest entries come first in the saved JSON.
            teeInfos.addAll(0, tees);
            String newTeeListJson = jsonMapper.toJson(teeInfos);

            FileStorage.writeFile(getApplicationContext(), fileName, newTeeListJson);
        } else {
            // When there is no file yet, the incoming list is written as it is, keeping the new
            // flags set above.
            String newTeeListJson = jsonMapper.toJson(tees);
            FileStorage.writeFile(getApplicationContext(), fileName, newTeeListJson);
        }
    }
}
