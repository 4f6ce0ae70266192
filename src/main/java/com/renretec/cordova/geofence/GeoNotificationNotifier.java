/*
 * Builds and posts the Android notification for a geofence transition. It makes sure the channel
 * exists and fills the title and text from the Notification. If asked, it makes a tap open the
 * app's launch activity, and it chooses the notification id from the Notification or the
 * transition.
 */
package com.renretec.cordova.geofence;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.brinoro.sevilla.R;

/**
 * Posts the Android notification of a geofence transition.
 */
public class GeoNotificationNotifier {
    private static final String CHANNEL_ID = "geofence";

    private final NotificationManager notificationManager;
    private final Context context;

    public GeoNotificationNotifier(NotificationManager notificationManager, Context context) {
        this.notificationManager = notificationManager;
        this.context = context;
    }

    /**
     * Without its own id, a notification takes one from the transition, so an "enter" and an
     * "exit" notification do not replace each other.
     */
    public void notify(Notification notification, String transition, Logger logger) {
        // Channels exist only from Android 8 on, and re-creating an existing channel keeps the
        // user's settings for it, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Geofences", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(notification.title)
                .setContentText(notification.content)
                .setAutoCancel(true);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A tap opens the app only when the notification asks for it and the package has a launch
        // activity; otherwise auto-cancel just dismisses it.
        if (notification.openAppOnClick && launchIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE));
        }
        // For example, id 5 is used as it is, while id -1 with transition "enter" uses
        // "enter".hashCode(), which is the same on each call, so a later enter notification
        // replaces the earlier one.
        int id = notification.id >= 0 ? notification.id : transition.hashCode();
        notificationManager.notify(id, builder.build());
        logger.log(Log.DEBUG, "Notification shown: " + transition + " " + notification);
    }
}
