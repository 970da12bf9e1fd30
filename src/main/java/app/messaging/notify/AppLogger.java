package app.messaging.notify;

import applog.core.api.TagLoggers;

/**
 * Static helpers that look up a logger with TagLoggers.forTag on every call. Nothing is cached
 * here.
 */
public final class AppLogger {

    public static void logVerbose(String tag, String message) {
        // The Object cast picks the single-argument verbose overload explicitly.
        TagLoggers.forTag(tag).verbose((Object) message);
    }

    public static void logVerboseWithError(String tag, String message, Throwable throwable) {
        TagLoggers.forTag(tag).verbose(message, throwable);
    }

    /**
     * Logs an empty message, so only the throwable carries information.
     */
    public static void logInfoWithError(String tag, Throwable throwable) {
        TagLoggers.forTag(tag).info("", throwable);
    }

    public static void logDebug(String tag, String message) {
        TagLoggers.forTag(tag).debug(message);
    }

    public static void logDebugWithError(String tag, String message, Throwable throwable) {
        TagLoggers.forTag(tag).debug(message, throwable);
    }

    public static void logInfo(String tag, String message) {
        TagLoggers.forTag(tag).info(message);
    }

    public static void logInfoWithError2(String tag, String message, Throwable throwable) {
        TagLoggers.forTag(tag).info(message, throwable);
    }

    public static void logError(String tag, String message) {
        TagLoggers.forTag(tag).error(message);
    }

    public static void logWarn(String tag, String message) {
        TagLoggers.forTag(tag).warn(message);
    }

}
