/*
 * Removes every span in the activity's span list from the message input text and empties the list
 * so no span is removed twice, then redraws the invalid and verified numbers.
 */
package app.sms.ui;

/**
 * Runnable to clear all text input spans.
 */
class ClearSpansRunnable implements Runnable {
    private final AbstractNewMessageActivity activity;

    ClearSpansRunnable(final AbstractNewMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        for (final Object span : this.activity.spans) {
            this.activity.messageInput.getText().removeSpan(span);
        }
        this.activity.spans.clear();
        this.activity.showInvalidNumbers();
        this.activity.showVerifiedNumbers();
    }
}
