/*
 * For any dialog button, builds an empty intent, has the message thread screen fill in its
 * settings target class, and starts that activity from the screen.
 */
package app.sms.ui;

import android.content.DialogInterface;
import android.content.Intent;

class IntentDialogListener implements DialogInterface.OnClickListener {
    final MessageThreadActivity activity;

    IntentDialogListener(MessageThreadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        this.activity.setSettingsIntentClass(intent);
        this.activity.startActivity(intent);
    }
}
