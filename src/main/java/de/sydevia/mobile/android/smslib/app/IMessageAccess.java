/*
 * Read and write access to the text of the message being composed.
 */
package de.sydevia.mobile.android.smslib.app;

public interface IMessageAccess {
    String getMessageText();

    void setMessageText(String messageText);
}
