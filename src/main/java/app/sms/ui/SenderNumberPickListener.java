/*
 * Handles a pick in the sender-number list dialog. The chosen entry's E.164 form goes into
 * newNumber. If it differs from the sender field and is among the verified numbers, it is written
 * to the field and the "senderNumber" preference. An unverified choice opens dialog 5 instead, and
 * picking the current number only removes dialog 2.
 */
package app.sms.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import app.data.model.PhoneNumberList2;

class SenderNumberPickListener implements DialogInterface.OnClickListener {
    final SettingsActivityBase dialog;
    final PhoneNumberList2 numbers;

    SenderNumberPickListener(SettingsActivityBase dialog, PhoneNumberList2 numbers) {
        this.dialog = dialog;
        this.numbers = numbers;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The index i comes from the dialog and must be a valid position in numbers.
        dialog.newNumber = numbers.get(i).getE164Format();


        if (!dialog.newNumber.equals(dialog.senderInput.getText().toString())) {
            String normalizedNumbers[] = numbers.getVerifiedNumberStrings();

            for (String normalizedNumber : normalizedNumbers)
                if (normalizedNumber.toString().equalsIgnoreCase(dialog.newNumber)) {
                    dialog.senderInput.setText(dialog.newNumber);
                    SharedPreferences.Editor ed = dialog.getSharedPreferences("preferences", 0).edit();

                    ed.putString("senderNumber", dialog.newNumber);
                    // commit writes the preference synchronously, before dialog 2 is removed.
                    ed.commit();
                    dialog.removeDialog(2);
                    return;
                }

            // number is not among the verified ones
            dialog.showFreshDialog(5);
            dialog.getCapabilitiesText();
        } else {
            dialog.removeDialog(2);
        }
    }
}
