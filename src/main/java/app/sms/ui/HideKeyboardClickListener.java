/*
 * On click, hides the soft keyboard for the clicked view's window, then moves on to choosing a
 * recipient.
 */
package app.sms.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard and finishes the input.
 */
class HideKeyboardClickListener implements View.OnClickListener {
    private final AbstractNewMessageActivity activity;

    HideKeyboardClickListener(final AbstractNewMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        final InputMethodManager imm = (InputMethodManager) this.activity.getSystemService("input_method");
        // Flag 2 is HIDE_NOT_ALWAYS, which hides the keyboard unless it was shown forced.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 2);
        this.activity.chooseRecipient();
    }
}
