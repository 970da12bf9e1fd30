/*
 * Click listener that opens the timer picker on every click, without checking the send button's
 * state.
 */
package app.sms.ui;

import android.view.View;

class SendButtonListener implements View.OnClickListener {
    private final AbstractNewMessageActivity activity;

    SendButtonListener(final AbstractNewMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        this.activity.openTimerPicker();
    }
}
