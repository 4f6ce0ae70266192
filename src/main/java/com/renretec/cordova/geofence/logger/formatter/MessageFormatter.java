/*
 * Formats each log line with a local timestamp to the millisecond, the priority letter and the
 * tag, ending with a newline.
 */
package com.renretec.cordova.geofence.logger.formatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a line as "time priority/tag: message", with the priority as logcat's letter.
 */
public class MessageFormatter implements Formatter {
    private static final String PRIORITY_LETTERS = "??VDIWEA";

    @Override
    public String format(int priority, String tag, String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Android priorities run from 2 (VERBOSE) to 7 (ASSERT), so 4 gives 'I'; 0, 1 and values
        // out of range give '?'.
        char letter = priority >= 0 && priority < PRIORITY_LETTERS.length() ? PRIORITY_LETTERS.charAt(priority) : '?';
        return time + " " + letter + "/" + tag + ": " + message + "\n";
    }
}
