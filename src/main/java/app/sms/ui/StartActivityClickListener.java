/*
 * Whichever dialog button is pressed, this launches a contact picker for result with request code
 * 0 on the parent settings activity.
 */
package app.sms.ui;

import android.content.DialogInterface;
import android.content.Intent;

import app.messaging.notify.ContactsHelper;

class StartActivityClickListener implements DialogInterface.OnClickListener {
    final SettingsActivityBase parent;
    StartActivityClickListener(SettingsActivityBase parent) {
        super();
        this.parent = parent;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        Intent intent = ContactsHelper.createPickContactIntent();
        parent.startActivityForResult(intent, 0);
    }
}
