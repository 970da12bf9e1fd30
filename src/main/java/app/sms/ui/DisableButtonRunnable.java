/*
 * Runnable that makes the send button unclickable and disabled. It touches the button only when it
 * is currently enabled.
 */
package app.sms.ui;

class DisableButtonRunnable implements Runnable {
    final MessageThreadActivity outer;

    DisableButtonRunnable(MessageThreadActivity outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if (outer.sendButton.isEnabled()) {
            outer.sendButton.setClickable(false);
            outer.sendButton.setEnabled(false);
        }
    }
}
