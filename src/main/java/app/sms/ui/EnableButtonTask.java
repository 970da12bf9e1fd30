/*
 * Turns the send button back on, both clickable and enabled, setting the same two flags that
 * DisableButtonTask clears.
 */
package app.sms.ui;

/**
 * Make the action button clickable and enabled.
 */
class EnableButtonTask implements Runnable {
    final AbstractNewMessageActivity owner;

    EnableButtonTask(AbstractNewMessageActivity activity) {
        owner = activity;
    }

    @Override
    public void run() {
        owner.sendButton.setClickable(true);
        owner.sendButton.setEnabled(true);
    }
}
