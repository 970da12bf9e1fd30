package app.sender.wizard;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Enables the verify button while the code input has text.
 */
class CodeTextWatcher implements TextWatcher {

    final AbstractVerificationActivity activity;

    CodeTextWatcher(final AbstractVerificationActivity activity) {
        this.activity = activity;
    }

    public void afterTextChanged(Editable s) {
        activity.updateButtonState(s.length());
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
