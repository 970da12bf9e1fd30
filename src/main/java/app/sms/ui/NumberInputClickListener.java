/*
 * Validates the number typed into the dialog. A valid number is reformatted to international form
 * and stored as the static defaultNumber and as host.newNumber; then dialog 5 is shown,
 * getCapabilitiesText is called and the dialog is dismissed. Invalid or unparsable input only sets
 * an error, and the dialog stays open.
 */
package app.sms.ui;

import android.app.AlertDialog;
import android.widget.EditText;

import app.messaging.notify.NumberUtil;
import app.resources2.StringResources;
import app.resources2.ViewIds;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import de.sydevia.mobile.android.smslib.view.DialogButtonListener;

class NumberInputClickListener extends DialogButtonListener {
	final DialogShowListener owner;

	NumberInputClickListener(DialogShowListener listener, AlertDialog alertdialog) {
		super(alertdialog);
		owner = listener;
	}

	@Override
	public void onButtonClick(AlertDialog alertdialog, int i) {
		EditText edittext;
		edittext = (EditText) alertdialog.findViewById(ViewIds.new_number);
		// The raw text is stored first, so defaultNumber holds the input even when it turns out
		// invalid.
		SettingsActivityBase.defaultNumber = edittext.getText().toString();
		// Clears the error of an earlier attempt before validating again.
		edittext.setError(null);
		Phonenumber.PhoneNumber phonenumber = null;
		try {
			phonenumber = NumberUtil.parseDefault(SettingsActivityBase.defaultNumber);
			if (PhoneNumberUtil.getInstance().isValidNumber(phonenumber)) {
				SettingsActivityBase.defaultNumber = NumberUtil.formatNumber(phonenumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
				// Runs before the field shows the formatted number.
				owner.host.onNumbersChanged();
				edittext.setText(SettingsActivityBase.defaultNumber);
				owner.host.newNumber = SettingsActivityBase.defaultNumber;
				owner.host.showFreshDialog(5);
				owner.host.getCapabilitiesText();
				alertdialog.dismiss();
			} else {
				edittext.setError(owner.host.getString(StringResources.invalid_input));
			}
		} catch (NumberParseException e) {
			edittext.setError(owner.host.getString(StringResources.invalid_input));
		} catch (NumberFormatException e) {
			edittext.setError(owner.host.getString(StringResources.invalid_input));

		}

	}

}
