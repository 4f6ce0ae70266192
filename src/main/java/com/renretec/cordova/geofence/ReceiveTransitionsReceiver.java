/*
 * Receives geofencing broadcasts, maps the triggering fences back to stored GeoNotification
 * records by request id, and passes them on. Only enter and exit transitions are processed.
 * Matched records are stamped with the transition code, handed to GeofencePlugin in one batch and
 * logged one by one. They are then filtered against isUserInside before a confirmed enter or leave
 * event is raised through TransitionsReceiverUtil. The manager and notifier fields are reassigned
 * on every broadcast.
 */
package com.renretec.cordova.geofence;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles geofence transition events.
 */
public class ReceiveTransitionsReceiver extends BroadcastReceiver {

    protected GeoNotificationManager geoNotificationManager;
    protected GeoNotificationNotifier notifier;

    interface OnLocationFoundListener {
        void onLocationFound(Location location);
    }

    // Handles Location Services Geofence Transition events.
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger logger = Logger.getLogger(context);
        logger.log(Log.DEBUG, "ReceiveTransitionsReceiver - onReceive");
        geoNotificationManager = GeoNotificationManager.getInstance(context.getApplicationContext());
        notifier = new GeoNotificationNotifier((NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE),
                context);
        // Get the Intent data to be processed
        GeofencingEvent geoFenceEvent = GeofencingEvent.fromIntent(intent);

        // Check if the Intent contains an error
        if (geoFenceEvent.hasError()) {
            // Get the error code
            int errorCode = geoFenceEvent.getErrorCode();

            // Log the error
            logger.log(Log.ERROR, "Location Services error: " + errorCode);
        } else {
            // Get the type of transition (entering or exiting the geofence)
            int transition = geoFenceEvent.getGeofenceTransition();

            // Test that the transition is of a known type. If it isn't, it is an error
            if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT) {
                // Any other transition code is logged, and the broadcast is dropped without
                // reaching the plugin or the notifier.
                logger.log(Log.ERROR, "Geofence transition error: " + transition);
                return;
            }

            List<GeoNotification> triggered = new ArrayList<>();
            // Gets a list of geofences that triggered event
            List<Geofence> triggerList = geoFenceEvent.getTriggeringGeofences();

            // Create internal geofences for triggered Location Services geofences
            for (Geofence fence : triggerList) {
                String fenceId = fence.getRequestId();
                // Fences with no stored record are skipped silently, so triggered can be shorter
                // than triggerList, or empty.
                GeoNotification geoNotification = geoNotificationManager.getGeoNotification(fenceId);
                if (geoNotification != null) {
                    logger.log(Log.DEBUG, "Detected " + TransitionsReceiverUtil.getTransitionType(transition) + " " + geoNotification.id);
                    // The code is written onto the record before the batch is sent, so the plugin
                    // receives which transition fired.
                    geoNotification.transitionType = transition;
                    triggered.add(geoNotification);
                }
            }

            logger.log(Log.DEBUG, TransitionsReceiverUtil.getTransitionType(transition) + " event detected in " + triggered.size() + " geofences.");
            // firing CordovaPlugin event, once for all the triggered geofences
            if (!triggered.isEmpty()) {
                // One plugin call covers all matched fences; an empty batch sends nothing, and the
                // loop below then has nothing to process either.
                GeofencePlugin.onTransitionReceived(triggered, logger);
            }
            // Each record is logged before the inside check, so transitions that are then ignored
            // still appear in the log.
            for (GeoNotification geoNotification : triggered) {
                TransitionsReceiverUtil.logGeofenceEvent(geoNotification, transition, logger);

                switch (transition) {
                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                        // An enter is confirmed only if the record says the user was outside, so a
                        // repeated enter for a fence already marked inside raises no event. The
                        // exit case below is the mirror image: it needs the user marked inside.
                        if (!geoNotification.isUserInside) {
                            TransitionsReceiverUtil.onConfirmedTransitionEvent(
                                    context,
                                    geoNotificationManager,
                                    notifier,
                                    geoNotification,
                                    GeoNotification.EventType.ENTER,
                                    logger);
                        }
                        break;
                    case Geofence.GEOFENCE_TRANSITION_EXIT:
                        if (geoNotification.isUserInside) {
                            TransitionsReceiverUtil.onConfirmedTransitionEvent(
                                    context,
                                    geoNotificationManager,
                                    notifier,
                                    geoNotification,
                                    GeoNotification.EventType.LEAVE,
                                    logger);
                        }
                        break;
                }
            }
        }
    }
}
