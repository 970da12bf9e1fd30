/*
 * Reacts to the two steps of the message-input watcher. onNext clears the draft and deactivates
 * sending; onPrevious saves the current input as the draft and updates the send button. Both then
 * refresh the parent's tracked menu items.
 */
package app.sms.ui;

import app.messaging.notify.TwoStepTextWatcher;

class TextInputCallback implements TwoStepTextWatcher.StepListener {
    final MessageThreadActivity parent;

    TextInputCallback(MessageThreadActivity parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void onNext() {
        parent.draftText = "";
        parent.deactivateSendButton2();
        parent.refreshOptionsMenu();
    }

    @Override
    public void onPrevious() {
        parent.draftText = parent.messageInput.getText().toString();
        parent.updateSendButton();
        parent.refreshOptionsMenu();
    }
}
