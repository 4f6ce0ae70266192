/*
 * Builds the request body for the visit call: a visit type, an event time string and a list of
 * geofence ids, written by Gson under snake_case keys. equals and hashCode compare only these
 * three values, so two requests built from the same values are equal.
 */
package com.renretec.cordova.geofence.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public class PostVisitRequest {

    @Expose
    @SerializedName("visit_type")
    String visitType;

    @Expose
    @SerializedName("event_on")
    String eventOn;

    @Expose
    @SerializedName("geofences")
    List<String> geofences;

    /**
     * This field and deviceVisitId have no constructor parameter or setter here, so they stay
     * null. Gson leaves null fields out unless it is configured to serialize nulls.
     */
    @Expose
    @SerializedName("transaction_key_id")
    String transactionKeyId;

    @Expose
    @SerializedName("device_visit_id")
    String deviceVisitId;

    public PostVisitRequest(
            String visitType,
            String eventOn,
            List<String> geofences
    ) {
        this.visitType = visitType;
        this.eventOn = eventOn;
        // The list is stored as given, so later changes to it also change this request and its
        // hash.
        this.geofences = geofences;
    }

    public String getVisitType() {
        return visitType;
    }

    public String getEventOn() {
        return eventOn;
    }

    public List<String> getGeofences() {
        return geofences;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof PostVisitRequest))
            return false;
        PostVisitRequest that = (PostVisitRequest) o;
        // Ignores transactionKeyId and deviceVisitId, which keeps it consistent with hashCode.
        return Objects.equals(visitType, that.visitType) &&
                Objects.equals(eventOn, that.eventOn) &&
                Objects.equals(geofences, that.geofences);
    }

    @Override
    public int hashCode() {
        return Objects.hash(visitType, eventOn, geofences);
    }

}
