package com.renretec.cordova.geofence.logger;

import com.renretec.cordova.geofence.logger.printer.ConsolePrinter;
import com.renretec.cordova.geofence.logger.printer.FilePrinter;
import com.renretec.cordova.geofence.logger.printer.Printer;

/**
 * Logging facade class that writes messages to the console and to a file.
 */
public class ALog {

    private static Printer sFilePrinter;

    private static Printer sConsolePrinter;

    private static LogConfig sLogConfig;

    /**
     * Initialize {@link ALog} with a given {@link LogConfig}
     *
     * @param logConfig The {@link LogConfig}
     */
    public static void init(LogConfig logConfig) {
        // isInitialized needs all three fields set. If the FilePrinter constructor throws on the
        // first call, logging stays off.
        sLogConfig = logConfig;
        sConsolePrinter = new ConsolePrinter();
        sFilePrinter = new FilePrinter(logConfig);
    }

    /**
     * Messages are dropped, not buffered, before init and whenever the config is not debuggable.
     */
    public static void logMessage(int priority, String tag, String message) {
        if (!isInitialized()) {
            return;
        }

        if (sLogConfig.isDebuggable()) {
            sConsolePrinter.println(priority, tag, message);
            sFilePrinter.println(priority, tag, message);
        }
    }

    public static boolean isInitialized() {
        return sLogConfig != null && sFilePrinter != null && sConsolePrinter != null;
    }
}
