/*
 * Sends each log line straight to logcat with its own priority and tag, without formatting.
 */
package com.renretec.cordova.geofence.logger.printer;

import android.util.Log;

/**
 * Prints log lines to logcat.
 */
public class ConsolePrinter implements Printer {
    @Override
    public void println(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
