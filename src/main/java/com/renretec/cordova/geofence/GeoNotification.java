/*
 * Holds one circular geofence region with optional enter and exit notifications, and converts it
 * between three forms: a model built from a server geofence listing, a Play services Geofence for
 * registration, and a JSON string for storage. fromApiResponse picks each notification by
 * language. toGeofence uses id as the request id, so a later transition can be matched back to
 * this record. The constructor does not set isUserInside and transitionType, so they start as
 * false and 0 unless they are assigned later or read from JSON.
 */
package com.renretec.cordova.geofence;

import com.renretec.cordova.geofence.api.model.GetGeofencesResponse;
import com.renretec.cordova.geofence.api.model.NotificationFromResponse;
import com.google.android.gms.location.Geofence;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

/**
 * Geo notification model.
 */
public class GeoNotification {
    enum EventType {ENTER, LEAVE}

    @Expose
    public String id;

    @Expose
    public double latitude;

    @Expose
    public double longitude;

    @Expose
    public float radius;

    @Expose
    public Notification notificationEnter;

    @Expose
    public Notification notificationExit;

    /**
     * Tracks whether the user currently counts as inside the region; the transitions receiver uses
     * it to ignore an enter while already inside and an exit while already outside.
     */
    @Expose
    public boolean isUserInside;

    /**
     * Holds the last Play services transition code, copied in by the transitions receiver.
     */
    @Expose
    public int transitionType;

    @Expose
    public List<Coordinate> coordinates;

    static class Coordinate {
        @Expose
        public double lat;
        @Expose
        public double lng;
    }

    // A non-positive radius falls back to 150
    public GeoNotification(String id, double latitude, double longitude, float radius, Notification notificationEnter,
                           Notification notificationExit) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = (radius <= 0) ? 150 : radius;
        this.notificationEnter = notificationEnter;
        this.notificationExit = notificationExit;
    }

    // FROM API
    public static GeoNotification fromApiResponse(GetGeofencesResponse.GetGeofencesResponseItem response, String language) {
        // Enter and exit are resolved separately, so a region can end up with only one of them, or
        // neither; each is null when nothing matches.
        Notification enter = getNotificationFromResponse(response.notifications, language, true);
        Notification exit = getNotificationFromResponse(response.notifications, language, false);

        return new GeoNotification(
                response.id,
                response.coordinatesDataWithRadius.coordinatesData.latitude,
                response.coordinatesDataWithRadius.coordinatesData.longitude,
                response.coordinatesDataWithRadius.radius,
                enter, exit
        );
    }

    private static Notification getNotificationFromResponse(List<NotificationFromResponse> responseNotifications,
                                                            String language, boolean isEnter) {
        // The method returns from the first active item whose enter or leave map yields a usable
        // message, so list order decides which one wins.
        for (NotificationFromResponse responseNotification : responseNotifications) {
            Map<String, NotificationFromResponse.NotificationMessage> notificationMessages =
                    isEnter ? responseNotification.enter : responseNotification.leave;
            if (responseNotification.isActive && notificationMessages != null && !notificationMessages.keySet().isEmpty()) {
                if (language != null) {
                    // Keys are matched upper-cased, so a language of "en" finds a message stored
                    // under "EN".
                    NotificationFromResponse.NotificationMessage notification =
                            notificationMessages.get(language.toUpperCase());
                    // A message counts only if it has a title or a content; otherwise the search
                    // moves on to the next response item.
                    if (notification != null && (notification.title != null || notification.content != null)) {
                        return new Notification(
                                notification.title, notification.content, -1, true,
                                responseNotification.schedule.frequency
                        );
                    }
                } else {
                    // With no language given, the first key in the map's iteration order whose
                    // message has a title or content is taken.
                    String[] keys = notificationMessages.keySet().toArray(new String[0]);

                    for (String key : keys) {
                        NotificationFromResponse.NotificationMessage notification = notificationMessages.get(key);

                        if (notification != null && (notification.title != null || notification.content != null)) {
                            return new Notification(
                                    notification.title, notification.content, -1, true,
                                    responseNotification.schedule.frequency
                            );
                        }
                    }
                }
            }
        }
        return null;
    }

    // Create Geofence object
    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    // save to JSON
    public String toJson() {
        return Gson.get().toJson(this);
    }

    // create from JSON
    public static GeoNotification fromJson(String json) {
        // Null or empty input yields null rather than an exception.
        if (json == null || json.isEmpty()) return null;
        JsonObject object = JsonParser.parseReader(new StringReader(json)).getAsJsonObject();
        // Each numeric field is checked before binding. A present latitude, longitude or radius
        // whose text does not parse, such as "radius": "abc", makes the whole result null. Absent
        // fields are not required.
        if (object.has("latitude") && !isValidDouble(object.get("latitude").getAsString()))
            return null;
        if (object.has("longitude") && !isValidDouble(object.get("longitude").getAsString()))
            return null;
        if (object.has("radius") && !isValidFloat(object.get("radius").getAsString()))
            return null;
        return Gson.get().fromJson(json, GeoNotification.class);
    }

    private static boolean isValidDouble(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isValidFloat(String value) {
        try {
            Float.parseFloat(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns a readable representation of the notification.
     *
     * @return A string describing the notification.
     */
    @Override
    public String toString() {
        String strRet = "GeoNotification: {\n";
        strRet += "id: " + id + "\n";
        strRet += "latitude: " + latitude + "\n";
        strRet += "longitude: " + longitude + "\n";
        strRet += "radius: " + radius + "\n";
        strRet += "notificationEnter: " + notificationEnter + "\n";
        strRet += "notificationExit: " + notificationExit + "\n";
        strRet += "isUserInside: " + isUserInside + "\n";
        strRet += "}";
        return strRet;
    }
}
