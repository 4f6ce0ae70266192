/*
 * Logs a warning and an exception through Logger, then checks both Robolectric's logcat and the
 * geofence.log file in the app's files folder.
 */
package com.renretec.cordova.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void aLineReachesLogcatAndTheLogFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        Logger.getLogger(context).log(Log.WARN, "geofence cathedral registered");
        Logger.getLogger(context).log("sync failed", new IllegalStateException("offline"));

        // The first logcat entry under the GeofencePlugin tag must be the warning, with its level
        // and its text.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("GeofencePlugin").get(0);
        assertEquals(Log.WARN, item.type);
        assertEquals("geofence cathedral registered", item.msg);
        String file = new String(Files.readAllBytes(new File(context.getFilesDir(), "geofence.log").toPath()));
        // Each file line is the date, time, level letter and tag, then the message. The
        // exception's line follows its message line, and the stack trace after it is matched by
        // (?s).*.
        assertTrue(file, file.matches("\\d{4}-\\d\\d-\\d\\d [\\d:.]+ W/GeofencePlugin: geofence cathedral registered\n"
                + "[\\d-]+ [\\d:.]+ E/GeofencePlugin: sync failed\njava.lang.IllegalStateException: offline\n(?s).*"));
    }
}
