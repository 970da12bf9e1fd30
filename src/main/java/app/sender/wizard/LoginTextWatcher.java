/*
 * Shared by the name and number fields, it keeps submit enabled only while both contain text.
 */
package app.sender.wizard;

import android.text.Editable;
import android.text.TextWatcher;

class LoginTextWatcher implements TextWatcher {

    final AbstractLoginWizard activity;

    LoginTextWatcher(final AbstractLoginWizard activity) {
        this.activity = activity;
    }

    public void afterTextChanged(Editable s) {

    }

    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    /**
     * Reads both fields from the activity, so setupViews must have assigned them; emptying either
     * field disables submit.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (activity.nameField.getText().length() == 0
                || activity.numberField.getText().length() == 0) {
            activity.disableSubmit();
        } else {
            activity.enableSubmit();
        }
    }
}
