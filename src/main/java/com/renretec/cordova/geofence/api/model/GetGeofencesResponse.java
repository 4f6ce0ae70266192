/*
 * Models the geofence list reply for Gson. The top-level geofences array holds items, and each
 * item has a public id, a coordinates object, a notifications list and an active flag. The
 * coordinates object holds a nested lat/lng pair plus a radius. The single-geofence endpoint
 * returns one item of the same type. The toString methods nest, so printing the root prints the
 * whole tree.
 */
package com.renretec.cordova.geofence.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetGeofencesResponse {

    @Override
    public String toString() {
        return "GetGeofencesResponse{" +
                "geofences=" + geofences +
                '}';
    }

    public static class GetGeofencesResponseItem {
        /**
         * Filled from the JSON key public_id.
         */
        @Expose
        @SerializedName("public_id")
        public String id;
        @Expose
        @SerializedName("coordinates")
        public CoordinatesDataWithRadius coordinatesDataWithRadius;
        @Expose
        @SerializedName("notifications")
        public List<NotificationFromResponse> notifications;
        /**
         * This is a primitive, so a missing key leaves it false.
         */
        @Expose
        @SerializedName("active")
        public boolean active;

        @Override
        public String toString() {
            return "{" +
                    "id='" + id + '\'' +
                    ", coordinatesDataWithRadius=" + coordinatesDataWithRadius +
                    ", notifications=" + notifications +
                    ", active=" + active +
                    '}';
        }
    }

    public static class CoordinatesDataWithRadius {
        @Expose
        @SerializedName("coordinates")
        public CoordinatesData coordinatesData;
        @Expose
        @SerializedName("radius")
        public float radius;

        @Override
        public String toString() {
            return "{" +
                    "coordinatesData=" + coordinatesData +
                    ", radius=" + radius +
                    '}';
        }
    }

    public static class CoordinatesData {
        @Expose
        @SerializedName("lat")
        public double latitude;
        @Expose
        @SerializedName("lng")
        public double longitude;

        @Override
        public String toString() {
            return "{" +
                    "latitude=" + latitude +
                    ", longitude=" + longitude +
                    '}';
        }
    }

    /**
     * This is null, not an empty list, when the reply has no geofences key.
     */
    @Expose
    @SerializedName("geofences")
    public List<GetGeofencesResponseItem> geofences;
}
