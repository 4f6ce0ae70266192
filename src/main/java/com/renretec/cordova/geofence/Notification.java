package com.renretec.cordova.geofence;

import com.google.gson.annotations.Expose;

/**
 * A notification shown on a geofence transition. Stored inside GeoNotification's JSON.
 */
public class Notification {
    /**
     * How often the notification may be shown; the names are the API's values.
     */
    public enum Frequency { disabled, once, daily, weekly, monthly, unlimited }

    @Expose
    public String title;

    @Expose
    public String content;

    /**
     * The Android notification id; a negative id lets the notifier choose one.
     */
    @Expose
    public int id;

    /**
     * Whether tapping the notification opens the app.
     */
    @Expose
    public boolean openAppOnClick;

    @Expose
    public Frequency frequency;

    public Notification(String title, String content, int id, boolean openAppOnClick, Frequency frequency) {
        this.title = title;
        this.content = content;
        this.id = id;
        this.openAppOnClick = openAppOnClick;
        this.frequency = frequency;
    }

    @Override
    public String toString() {
        return "{title='" + title + "', content='" + content + "', frequency=" + frequency + "}";
    }
}
