/*
 * Validates the number typed in the new-number dialog with the phone number library. A valid
 * number is formatted in international form, put into the wizard's input, and the dialog is
 * closed. Any other text marks the field with an invalid-input error and leaves the dialog open
 * for a retry.
 */
package app.sender.wizard;

import android.app.AlertDialog;
import android.widget.EditText;

import app.messaging.notify.NumberUtil;
import app.resources2.StringResources;
import app.resources2.ViewIds;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import de.sydevia.mobile.android.smslib.view.DialogButtonListener;

/**
 * listener for validation on new number dialog
 *
 */
class NumberValidateListener extends DialogButtonListener {

    final NewNumberShowListener listener;

    NumberValidateListener(NewNumberShowListener listener, AlertDialog dialog) {
        super(dialog);
        this.listener = listener;
    }

    @Override
    public void onButtonClick(AlertDialog dialog, int which) {
        EditText editText = (EditText) dialog.findViewById(ViewIds.new_number);
        String text = editText.getText().toString();
        try {
            // Clears an earlier error first, so a valid entry on retry removes the marker.
            editText.setError(null);
            Phonenumber.PhoneNumber convert = NumberUtil.parseDefault(text);
            if (PhoneNumberUtil.getInstance().isValidNumber(convert)) {
                text = NumberUtil
                        .formatNumber(convert, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                // The formatted text, such as "+49 30 1234567", goes into the main input; the
                // submit button is refreshed after the dialog closes, because setInputText does
                // not update it.
                listener.wizard.setInputText(text);
                dialog.dismiss();
                listener.wizard.updateSubmitButton();
            } else {
                editText.setError(listener.wizard
                        .getString(StringResources.invalid_input));
            }
        } catch (NumberFormatException | NumberParseException e) {
            // Both parse failures lead to the same invalid-input error as a number that parses but
            // is not valid.
            editText.setError(listener.wizard.getString(StringResources.invalid_input));
        }
    }
}
