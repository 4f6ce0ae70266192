package com.renretec.cordova.geofence.logger.printer;

/**
 * An output for log lines.
 */
public interface Printer {
    void println(int priority, String tag, String message);
}
