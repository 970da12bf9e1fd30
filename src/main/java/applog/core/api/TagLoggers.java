package applog.core.api;

import org.apache.log4j.Logger;

/**
 * Loggers looked up by tag, writing to log4j; verbose is log4j's trace level.
 */
public final class TagLoggers {

    private final Logger logger;

    private TagLoggers(Logger logger) {
        this.logger = logger;
    }

    public static TagLoggers forTag(String tag) {
        return new TagLoggers(Logger.getLogger(tag));
    }

    public void verbose(Object message) {
        logger.trace(message);
    }

    public void verbose(Object message, Throwable throwable) {
        logger.trace(message, throwable);
    }

    public void debug(Object message) {
        logger.debug(message);
    }

    public void debug(Object message, Throwable throwable) {
        logger.debug(message, throwable);
    }

    public void info(Object message) {
        logger.info(message);
    }

    public void info(Object message, Throwable throwable) {
        logger.info(message, throwable);
    }

    public void warn(Object message) {
        logger.warn(message);
    }

    public void error(Object message) {
        logger.error(message);
    }
}
