/*
 * Counterpart of DisableButtonRunnable: turns the send button back to clickable and enabled, and
 * does nothing if it is already enabled.
 */
package app.sms.ui;

class EnableButtonRunnable implements Runnable {
    final MessageThreadActivity outer;

    EnableButtonRunnable(MessageThreadActivity outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if (!outer.sendButton.isEnabled()) {
            outer.sendButton.setClickable(true);
            outer.sendButton.setEnabled(true);
        }
    }
}
