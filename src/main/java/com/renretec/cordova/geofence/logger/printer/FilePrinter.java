/*
 * Appends each formatted log line to a single file, on the config's background executor when it
 * has one, else on the calling thread.
 */
package com.renretec.cordova.geofence.logger.printer;

import android.util.Log;

import com.renretec.cordova.geofence.logger.LogConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.ExecutorService;

/**
 * Appends formatted log lines to the file of a {@link LogConfig}, on its background executor when
 * it has one.
 */
public class FilePrinter implements Printer {
    private final LogConfig logConfig;
    private final File file;

    public FilePrinter(LogConfig logConfig) {
        this.logConfig = logConfig;
        this.file = new File(logConfig.getFilePath(), logConfig.getFileName());
    }

    @Override
    public void println(int priority, String tag, String message) {
        // The line is formatted on the caller's thread, so its timestamp is the time of the call,
        // not of the later write.
        String line = logConfig.getFormatter().format(priority, tag, message);
        ExecutorService executor = logConfig.getBackgroundExecutor();
        if (executor != null) {
            executor.execute(() -> append(line));
        } else {
            append(line);
        }
    }

    /**
     * synchronized on the printer so that lines from several threads do not interleave. The file
     * is opened in append mode and closed after each line, and a write error is only logged.
     */
    private synchronized void append(String line) {
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(line);
        } catch (IOException e) {
            Log.e("FilePrinter", "Cannot write to " + file, e);
        }
    }
}
