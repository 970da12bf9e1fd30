/*
 * Send button click handler that ignores clicks while the button is disabled.
 * DisableButtonRunnable and EnableButtonRunnable toggle that state.
 */
package app.sms.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class SendButtonClickListener implements View.OnClickListener {
    final MessageThreadActivity outer;

    SendButtonClickListener(MessageThreadActivity outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        if (outer.sendButton.isEnabled()) {
            // The keyboard is hidden only when SMS fallback is disabled. Otherwise it stays open
            // while onSendClicked runs.
            if (outer.isSmsFallbackDisabled()) {
                InputMethodManager imm = (InputMethodManager)outer.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            outer.onSendClicked();
        }
    }
}
