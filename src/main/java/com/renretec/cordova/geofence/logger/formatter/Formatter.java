package com.renretec.cordova.geofence.logger.formatter;

/**
 * Turns a log message into the line that is written to the log file.
 */
public interface Formatter {
    String format(int priority, String tag, String message);
}
