/*
 * Thin static wrappers that send a message, sometimes with a throwable, to the log4j logger named
 * by the tag. Each method logs at the level in its name, and the Verbose methods map to log4j
 * trace. They hold no state, so any class can call them without setup. Which lines appear depends
 * on the log4j configuration for that tag.
 */
package app.messaging.notify;

import org.apache.log4j.Logger;

/**
 * Static helpers that look up a log4j logger with Logger.getLogger on every call. Nothing is
 * cached here.
 */
public final class AppLogger {

    public static void logVerbose(String tag, String message) {
        Logger.getLogger(tag).trace(message);
    }

    public static void logVerboseWithError(String tag, String message, Throwable throwable) {
        Logger.getLogger(tag).trace(message, throwable);
    }

    public static void logInfoWithError(String tag, Throwable throwable) {
        // The message is empty, so the log entry carries only the throwable.
        Logger.getLogger(tag).info("", throwable);
    }

    public static void logDebug(String tag, String message) {
        Logger.getLogger(tag).debug(message);
    }

    public static void logDebugWithError(String tag, String message, Throwable throwable) {
        Logger.getLogger(tag).debug(message, throwable);
    }

    public static void logInfo(String tag, String message) {
        Logger.getLogger(tag).info(message);
    }

    public static void logInfoWithError2(String tag, String message, Throwable throwable) {
        Logger.getLogger(tag).info(message, throwable);
    }

    public static void logError(String tag, String message) {
        Logger.getLogger(tag).error(message);
    }

    public static void logWarn(String tag, String message) {
        Logger.getLogger(tag).warn(message);
    }

}
