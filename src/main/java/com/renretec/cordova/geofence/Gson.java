package com.renretec.cordova.geofence;

import com.google.gson.GsonBuilder;

/**
 * The plugin's one Gson: it reads and writes only the fields marked with @Expose.
 */
public class Gson {
    private static final com.google.gson.Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public static com.google.gson.Gson get() {
        return GSON;
    }
}
