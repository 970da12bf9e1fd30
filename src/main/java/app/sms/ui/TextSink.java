/*
 * Holds one string value that callers can set and read back.
 */
package app.sms.ui;

public interface TextSink {
    void setValue(String token);

    String getValue();
}
