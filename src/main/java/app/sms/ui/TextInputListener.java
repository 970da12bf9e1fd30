/*
 * Reacts to the two-step text watcher. Moving forward clears the pending message text, moving back
 * restores it from the input field, and either way message 6 is queued on the owner's handler.
 */
package app.sms.ui;

import app.messaging.notify.TwoStepTextWatcher;

/**
 * Sets the pending text on each watcher step and triggers a text update.
 */
class TextInputListener implements TwoStepTextWatcher.StepListener {
    final AbstractNewMessageActivity owner;

    TextInputListener(final AbstractNewMessageActivity activity) {
        owner = activity;
    }

    @Override
    public void onNext() {
        owner.messageText = "";
        // Removing before sending leaves at most one message 6 queued, so quick steps lead to one
        // update.
        owner.handler.removeMessages(6);
        owner.handler.sendEmptyMessage(6);
    }

    @Override
    public void onPrevious() {
        owner.messageText = owner.messageInput.getText().toString();
        owner.handler.removeMessages(6);
        owner.handler.sendEmptyMessage(6);
    }
}
