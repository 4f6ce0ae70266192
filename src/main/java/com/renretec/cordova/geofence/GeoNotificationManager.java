package com.renretec.cordova.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the GeoNotifications as JSON, one per geofence id, and registers their geofences with
 * Play services, which sends the transitions to ReceiveTransitionsReceiver.
 */
public class GeoNotificationManager {
    private static final String STORE_FILE_NAME = "geo_notifications";

    private final Context context;
    private final SharedPreferences store;
    private final GeofencingClient geofencingClient;
    private final Logger logger;

    private GeoNotificationManager(Context context) {
        this.context = context;
        this.store = context.getSharedPreferences(STORE_FILE_NAME, Context.MODE_PRIVATE);
        this.geofencingClient = LocationServices.getGeofencingClient(context);
        this.logger = Logger.getLogger(context);
    }

    /**
     * All state lies in the store, so every manager of one context sees the same geofences.
     */
    public static GeoNotificationManager getInstance(Context context) {
        return new GeoNotificationManager(context.getApplicationContext());
    }

    public GeoNotification getGeoNotification(String id) {
        return GeoNotification.fromJson(store.getString(id, null));
    }

    /**
     * Stores and registers the given geofences. With replaceAll, stored geofences that are not in
     * the list are removed and unregistered; otherwise they stay. A geofence that is already stored
     * keeps whether the user is inside it. The listeners, when given, hear how the registration
     * ends.
     */
    public void addGeoNotifications(List<GeoNotification> geoNotifications, boolean replaceAll,
                                    OnSuccessListener<Void> onRegistered, OnFailureListener onFailure) {
        SharedPreferences.Editor editor = store.edit();
        List<String> ids = new ArrayList<>();
        List<Geofence> geofences = new ArrayList<>();
        for (GeoNotification geoNotification : geoNotifications) {
            GeoNotification stored = getGeoNotification(geoNotification.id);
            if (stored != null) {
                geoNotification.isUserInside = stored.isUserInside;
            }
            editor.putString(geoNotification.id, geoNotification.toJson());
            ids.add(geoNotification.id);
            geofences.add(geoNotification.toGeofence());
        }
        if (replaceAll) {
            List<String> removed = new ArrayList<>(store.getAll().keySet());
            removed.removeAll(ids);
            for (String id : removed) {
                editor.remove(id);
            }
            if (!removed.isEmpty()) {
                geofencingClient.removeGeofences(removed);
            }
        }
        editor.commit();
        logger.log(Log.DEBUG, "Stored " + ids.size() + " geofences" + (replaceAll ? " in place of all others" : ""));
        if (geofences.isEmpty()) {
            return;
        }

        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build();
        Task<Void> task = geofencingClient.addGeofences(request, getTransitionPendingIntent());
        task.addOnFailureListener(e -> logger.log("Geofence registration failed", e));
        if (onRegistered != null) {
            task.addOnSuccessListener(onRegistered);
        }
        if (onFailure != null) {
            task.addOnFailureListener(onFailure);
        }
    }

    /**
     * Stores whether the user is inside the geofence: in the background when inBackground is
     * true, else at once.
     */
    public void setPresenceInGeofence(String id, boolean isUserInside, boolean inBackground) {
        GeoNotification geoNotification = getGeoNotification(id);
        if (geoNotification == null) {
            logger.log(Log.ERROR, "setPresenceInGeofence: unknown geofence " + id);
            return;
        }
        geoNotification.isUserInside = isUserInside;
        SharedPreferences.Editor editor = store.edit().putString(id, geoNotification.toJson());
        if (inBackground) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    private PendingIntent getTransitionPendingIntent() {
        Intent intent = new Intent(context, ReceiveTransitionsReceiver.class);
        // Play services adds the transition to the intent, so it must stay mutable.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
