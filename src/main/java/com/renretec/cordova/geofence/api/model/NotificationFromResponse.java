/*
 * Models one notification attached to a geofence for Gson. The enter and leave maps hold messages
 * keyed by whatever keys the JSON object uses. A schedule carries a Notification.Frequency, and an
 * active flag is included. The nested classes hold the title and content pair and the frequency.
 */
package com.renretec.cordova.geofence.api.model;

import com.renretec.cordova.geofence.Notification;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class NotificationFromResponse {

    public static class NotificationMessage {
        @Expose
        @SerializedName("title")
        public String title;

        @Expose
        @SerializedName("content")
        public String content;

        @Override
        public String toString() {
            return "{" +
                    "title='" + title + '\'' +
                    ", content='" + content + '\'' +
                    '}';
        }
    }

    public static class Schedule {
        @Expose
        @SerializedName("frequency")
        public Notification.Frequency frequency;

        @Override
        public String toString() {
            return "{" +
                    "frequency=" + frequency +
                    '}';
        }
    }

    /**
     * Holds one message per key. For example, {"enter":{"k":{"title":"t","content":"c"}}} makes
     * enter.get("k").title equal to "t".
     */
    @Expose
    @SerializedName("enter")
    public Map<String, NotificationMessage> enter;

    @Expose
    @SerializedName("leave")
    public Map<String, NotificationMessage> leave;

    @Expose
    @SerializedName("schedule")
    public Schedule schedule;

    /**
     * The JSON key is active while the field is isActive. A missing key leaves it false.
     */
    @Expose
    @SerializedName("active")
    public boolean isActive;

    @Override
    public String toString() {
        return "{" +
                "enter=" + enter +
                ", leave=" + leave +
                ", active=" + isActive +
                ", schedule=" + schedule +
                '}';
    }

}
