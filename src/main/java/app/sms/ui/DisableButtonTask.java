/*
 * Turns the send button off so it neither takes clicks nor shows as enabled; as a Runnable it can
 * run on the UI thread.
 */
package app.sms.ui;

/**
 * Disable the action button.
 */
class DisableButtonTask implements Runnable {
    final AbstractNewMessageActivity owner;

    DisableButtonTask(AbstractNewMessageActivity activity) {
        owner = activity;
    }

    @Override
    public void run() {
        owner.sendButton.setClickable(false);
        owner.sendButton.setEnabled(false);
    }
}
