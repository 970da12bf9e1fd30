package app.contacts2;

import org.apache.log4j.Logger;

/**
 * A simple logging-class.
 */
public final class LogHelper {
	/**
	 * Log a verbose message.
	 * 
	 * @param tag
	 *            The tag of the message.
	 * @param message
	 *            The actual message.
	 */
	public static void logVerbose(String tag, String message) {
		Logger.getLogger(tag).trace(message);
	}

	/**
	 * Log an error message.
	 * 
	 * @param tag
	 *            The tag of the message.
	 * @param message
	 *            The actual message.
	 * @param throwable
	 *            the {@link Throwable} that caused the error.
	 */
	public static void logError(String tag, String message, Throwable throwable) {
		// Only logError and logException pass a throwable; the other levels log just the message.
		Logger.getLogger(tag).error(message, throwable);
	}

	/**
	 * Log an exception.
	 * 
	 * @param tag
	 *            The tag of the message.
	 * @param throwable
	 *            the {@link Throwable} to log.
	 */
	public static void logException(String tag, Throwable throwable) {
		// No caller message is taken here, so a fixed empty message goes with the throwable.
		Logger.getLogger(tag).error("", throwable);
	}

	/**
	 * Log a warning message.
	 * 
	 * @param tag
	 *            The tag of the message.
	 * @param message
	 *            The actual message.
	 */
	public static void logWarning(String tag, String message) {
		Logger.getLogger(tag).warn(message);
	}

	/**
	 * Log a debug message.
	 * 
	 * @param tag
	 *            The tag of the message.
	 * @param message
	 *            The actual message.
	 */
	public static void logDebug(String tag, String message) {
		Logger.getLogger(tag).debug(message);
	}
}
