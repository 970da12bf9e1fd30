/*
 * Exception that gathers several messages and reports them as one text, joined by newlines.
 */
package app.messaging.notify;

import android.text.TextUtils;

import java.util.ArrayList;

public class MultiMessageException extends Exception {
    private final ArrayList<String> messages;
    
    public MultiMessageException(final String firstMessage) {
        // The empty message passed to the superclass is never shown, because getMessage is
        // overridden.
        super("");
        messages = new ArrayList<String>(2);
        messages.add(firstMessage);
    }
    
    public MultiMessageException(final String firstMessage, final Throwable cause) {
        super("", cause);
        messages = new ArrayList<String>(2);
        messages.add(firstMessage);
    }
    
    public MultiMessageException(Throwable cause) {
        super(cause);
        messages = new ArrayList<String>(0);
    }
    
    public void addMessage(final String message) {
        messages.add(message);
    }
    
    @Override
    public String getMessage() {
        // With no messages, as after the cause-only constructor, this returns null rather than the
        // cause's text.
        if (messages.size() > 0) {
            return TextUtils.join("\n", messages);
        }
        
        return null;
    }
}
