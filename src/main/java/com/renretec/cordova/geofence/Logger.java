/*
 * Wraps ALog behind a singleton made on first use. The first getLogger call sets up ALog with the
 * log file in the app's files folder, and both log methods pass messages through with the fixed
 * tag.
 */
package com.renretec.cordova.geofence;

import android.content.Context;
import android.util.Log;

import com.renretec.cordova.geofence.logger.ALog;
import com.renretec.cordova.geofence.logger.LogConfig;

import java.io.File;

/**
 * The plugin's logger: each line goes to logcat and to a log file in the app's files folder.
 */
public class Logger {
    private static final String TAG = "GeofencePlugin";
    private static final String LOG_FILE_NAME = "geofence.log";
    private static Logger instance;

    /**
     * synchronized so that two first callers cannot both set up ALog; the context of any later
     * call is ignored.
     */
    public static synchronized Logger getLogger(Context context) {
        if (instance == null) {
            File file = new File(context.getApplicationContext().getFilesDir(), LOG_FILE_NAME);
            ALog.init(new LogConfig.Builder(file).setDebuggable(true).build());
            instance = new Logger();
        }
        return instance;
    }

    public void log(int priority, String message) {
        ALog.logMessage(priority, TAG, message);
    }

    public void log(String message, Throwable t) {
        // The stack trace follows the message after a line break, always at ERROR priority.
        ALog.logMessage(Log.ERROR, TAG, message + "\n" + Log.getStackTraceString(t));
    }
}
