/*
 * Holds the logger's settings, which are fixed once built: the log file's directory and name, an
 * optional background ExecutorService, a debug switch and a message Formatter. Builder is the only
 * way to make one. ALog reads isDebuggable to decide whether anything is printed, and it passes
 * the whole config to FilePrinter.
 */
package com.renretec.cordova.geofence.logger;

import com.renretec.cordova.geofence.logger.formatter.Formatter;
import com.renretec.cordova.geofence.logger.formatter.MessageFormatter;

import java.io.File;
import java.util.concurrent.ExecutorService;

/**
 * Logging configuration class that defines the output directory and the file name
 */
public class LogConfig {
    private final String filePath;
    private final String fileName;
    private final ExecutorService backgroundExecutor;
    private final boolean debuggable;
    private final Formatter formatter;

    /**
     * Package-private, so outside code goes through Builder.build(). Values are copied once, so
     * later builder changes do not affect this instance.
     */
    LogConfig(Builder builder) {
        this.filePath = builder.filePath;
        this.fileName = builder.fileName;
        this.debuggable = builder.debuggable;
        this.formatter = builder.formatter;
        this.backgroundExecutor = builder.backgroundExecutor;
    }

    /**
     * Null unless backgroundExecutor(...) was called on the builder.
     */
    public ExecutorService getBackgroundExecutor() {
        return backgroundExecutor;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public Formatter getFormatter() {
        return formatter;
    }

    public boolean isDebuggable() {
        return this.debuggable;
    }

    /**
     * A builder class creates {@link LogConfig} instances.
     */
    public static class Builder {
        /**
         * A single MessageFormatter shared by every builder that keeps the default.
         */
        private static final Formatter DEFAULT_FORMATTER = new MessageFormatter();
        private final String filePath;
        private final String fileName;
        private ExecutorService backgroundExecutor;
        /**
         * Off by default, so ALog drops every message until setDebuggable(true) is called.
         */
        private boolean debuggable = false;
        private Formatter formatter = DEFAULT_FORMATTER;

        /**
         * Splits the file into parent directory and name. For a bare name such as new
         * File("app.log"), getParent() returns null, so filePath is null.
         */
        public Builder(File file) {
            this.filePath = file.getParent();
            this.fileName = file.getName();
        }

        /**
         * Set the {@link ExecutorService} used to log asynchronously
         *
         * @param backgroundExecutor The new {@link ExecutorService}
         * @return this builder
         */
        public Builder backgroundExecutor(ExecutorService backgroundExecutor) {
            this.backgroundExecutor = backgroundExecutor;

            return this;
        }

        public LogConfig build() {
            return new LogConfig(this);
        }

        /**
         * Passing null replaces the default formatter with null.
         */
        public Builder formatter(Formatter formatter) {
            this.formatter = formatter;
            return this;
        }

        @SuppressWarnings("SameParameterValue")
        public Builder setDebuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }
    }
}
