/*
 * Sends on click, but only while the send button is enabled.
 */
package app.sms.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * OnClick listener for message submit button.
 */
class SubmitClickListener implements View.OnClickListener {
    private final AbstractNewMessageActivity activity;

    SubmitClickListener(final AbstractNewMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        if (this.activity.sendButton.isEnabled()) {
            final InputMethodManager imm =
                (InputMethodManager) this.activity.getSystemService("input_method");
            imm.hideSoftInputFromWindow(view.getWindowToken(), 2);
            // The button is disabled before the send steps run, so another tap meanwhile fails the
            // enabled check and is ignored; then an invalid check is scheduled, the receiver spans
            // are updated and sending starts.
            this.activity.deactivateSendButton();
            this.activity.scheduleInvalidCheck();
            this.activity.updateReceiverSpannables();
            this.activity.onSendClicked();
        }
    }
}
