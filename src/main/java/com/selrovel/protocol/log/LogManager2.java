/*
 * Holds process-wide loggers: a replaceable default plus an SDK file logger and a perf file logger
 * that init creates once. The getters fall back to the default until init has run, and each file
 * logger gets the default as its delegate at creation time.
 */
package com.selrovel.protocol.log;

import java.io.File;

public class LogManager2 {
    /**
     * Until setLogger is called, every message sent to this default is discarded.
     */
    private static Logger defaultLogger = new Logger() {
        @Override
        public void debug(String msg) {
        }

        @Override
        public void warn(String msg) {
        }

        @Override
        public void info(String msg) {
        }

        @Override
        public void logError(String msg) {
        }

        @Override
        public void logException(String msg, Throwable throwable) {
        }

        @Override
        public void debugf(String format, Object... args) {
        }

        @Override
        public void warnf(String format, Object... args) {
        }

        @Override
        public void infof(String format, Object... args) {
        }
    };

    private static FileLogger fileLogger;
    private static FileLogger perfLogger;

    /**
     * The file loggers take this value only when init creates them, so calling this after init
     * leaves their delegates unchanged.
     */
    public static void setLogger(Logger logger) {
        defaultLogger = logger;
    }


    /**
     * Synchronized and null-checked, so repeated or concurrent calls create each file logger only
     * once; later calls ignore a different logRoot.
     */
    public synchronized static void init(File logRoot) {
        if (fileLogger == null) {
            fileLogger = new FileLogger(logRoot, "sdk");
            fileLogger.setDelegate(defaultLogger);
        }

        if (perfLogger == null) {
            perfLogger = PerfLogger.createFileLogger(logRoot);
            perfLogger.setDelegate(defaultLogger);
        }
    }

    public static Logger getDefaultLogger() {
        return defaultLogger;
    }

    /**
     * Callers that keep the returned value before init keep the default logger even after init
     * runs.
     */
    public static Logger getSdkLogger() {
        return fileLogger == null ? defaultLogger : fileLogger;
    }

    public static Logger getPerfLogger() {
        return perfLogger == null ? defaultLogger : perfLogger;
    }
}
