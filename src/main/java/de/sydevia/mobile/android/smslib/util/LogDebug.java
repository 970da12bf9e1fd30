/*
 * Static logging facade that writes to Android's Log under the shared LOG_TAG. Each public method
 * formats its message with String.format and hands it to the single private instance. That
 * instance appends the caller's location, taken from a fresh stack trace, then calls Log.v, Log.d,
 * Log.i or Log.e. Both v and d go to debug level, and trace is the only verbose output.
 */
package de.sydevia.mobile.android.smslib.util;

import android.util.Log;

import java.text.SimpleDateFormat;

@Deprecated
public final class LogDebug {

    private static final String CODE_HINT_SPACING = "  ";
    private static final String EMPTY_STRING = "";
    private static final String TRACE_MESSAGE = "TRACE";
    private static final LogDebug INSTANCE = new LogDebug();
    /**
     * Public and not final, so assigning it changes the tag for every later call from any class.
     */
    public static String LOG_TAG = "1u1";
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

    /**
     * Logs the fixed text "TRACE" with the caller's location, which marks that a line was reached.
     */
    public static void trace() {
        INSTANCE.doTrace();
    }

    @Deprecated
    public static void v(final String aTag, final String aMessage, final Object... aObjects) {
        // The tag is joined in before formatting, so v("Sms", "sent %d", 3) logs "Sms: sent 3",
        // and a '%' in the tag is read as a format specifier.
        INSTANCE.doDebug(doFormat(aTag + ": " + aMessage, aObjects));
    }

    @Deprecated
    public static void d(final String aTag, final String aMessage, final Object... aObjects) {
        INSTANCE.doDebug(doFormat(aTag + ": " + aMessage, aObjects));
    }

    @Deprecated
    public static void debug(final String aMessage, final Object... aObjects) {
        INSTANCE.doDebug(doFormat(aMessage, aObjects));
    }

    @Deprecated
    public static void i(final String aTag, final String aMessage, final Object... aObjects) {
        INSTANCE.doInfo(doFormat(aTag + ": " + aMessage, aObjects));
    }

    @Deprecated
    public static void info(final String aMessage, final Object... aObjects) {
        INSTANCE.doInfo(doFormat(aMessage, aObjects));
    }

    @Deprecated
    public static void e(final String aTag, final String aMessage, final Object... aObjects) {
        INSTANCE.doError(doFormat(aTag + ": " + aMessage, aObjects), null);
    }

    @Deprecated
    public static void error(final String aMessage, final Object... aObjects) {
        INSTANCE.doError(doFormat(aMessage, aObjects), null);
    }

    /**
     * With a null message, StringBuilder.append writes the text "null" ahead of the location hint.
     */
    @Deprecated
    public static void error(final Throwable aThrowable) {
        INSTANCE.doError(null, aThrowable);
    }

    @Deprecated
    public static void error(final Throwable aThrowable, final String aMessage) {
        // The message is not passed through String.format, so '%' characters are logged as they
        // are.
        INSTANCE.doError(aMessage, aThrowable);
    }

    @Deprecated
    public static void error(final Throwable aThrowable, final String aMessage, final Object... aObjects) {
        INSTANCE.doError(doFormat(aMessage, aObjects), aThrowable);
    }

    @Deprecated
    private static String doFormat(final String aMessage, final Object[] aObjects) {
        // Throws an IllegalFormatException to the caller when the specifiers don't fit the
        // arguments, for example "%d" with a String.
        return String.format(aMessage, aObjects);
    }

    @Deprecated
    private LogDebug() {
    }

    @Deprecated
    private void logVerbose(final String aMessage) {
        Log.v(LOG_TAG, aMessage);
    }

    @Deprecated
    private void logDebug(final String aMessage) {
        Log.d(LOG_TAG, aMessage);
    }

    @Deprecated
    private void logInfo(final String aMessage) {
        Log.i(LOG_TAG, aMessage);
    }

    @Deprecated
    private void logError(final String aMessage) {
        Log.e(LOG_TAG, aMessage);
    }

    @Deprecated
    private void logError(final String aMessage, final Throwable aThrowable) {
        Log.e(LOG_TAG, aMessage, aThrowable);
    }

    private void doTrace() {
        logVerbose(makeMessageWithCodeHint(TRACE_MESSAGE));
    }

    private void doDebug(final String aMessage) {
        logDebug(makeMessageWithCodeHint(aMessage));
    }

    private void doInfo(final String aMessage) {
        logInfo(makeMessageWithCodeHint(aMessage));
    }

    private void doError(final String aMessage, final Throwable aThrowable) {

        final String message = makeMessageWithCodeHint(aMessage);

        // Picks the Log.e overload with or without a throwable, so a stack trace is printed only
        // when one is given.
        if (aThrowable == null) {
            logError(message);
        } else
        {
            logError(message, aThrowable);
        }
    }

    // Appends the calling location to the message on a new line.
    private String makeMessageWithCodeHint(final String aMessage) {
        final StringBuilder builder = new StringBuilder();
        builder.setLength(0);
        builder.append(aMessage);
        // Puts the location hint on its own indented line below the message.
        builder.append("\n\r\t");
        builder.append(makeCodeHintString());

        return builder.toString();
    }

    /**
     * Returns the first stack frame whose class name does not end exactly in "Log" and is not this class, as
     * "method(Class:line)". Returns an empty string if every frame is skipped.
     */
    private static String makeCodeHintString() {
        // Created only to capture the current call stack and never thrown.
        final RuntimeException notThrownException = new RuntimeException();
        final StackTraceElement[] stackTrace = notThrownException.getStackTrace();

        // The first frames belong to LogDebug itself and are skipped, so the first frame that
        // matches is normally the code that called the facade. A caller class such as
        // "com.x.SmsLog" is skipped too, so the hint then names that class's caller.
        for (int i = 0; i < stackTrace.length; i++) {
            final StackTraceElement element = stackTrace[i];
            final String classNameWithPackage = element.getClassName();
            if (!classNameWithPackage.endsWith("Log") && !classNameWithPackage.equals(LogDebug.class.getName())) {
                // For a class with no package, lastIndexOf gives -1, so the substring starts at 0
                // and keeps the whole name. "de.x.Foo" becomes "Foo".
                final int lastDotPos = classNameWithPackage.lastIndexOf('.');
                final String classNameOnly = classNameWithPackage.substring(lastDotPos + 1, classNameWithPackage.length());
                // The result looks like "onCreate(MainActivity:42)". The line number is negative
                // when the frame carries none.
                return element.getMethodName() + "(" + classNameOnly + ":" + element.getLineNumber() + ")";
            }
        }
        return EMPTY_STRING;
    }
}
