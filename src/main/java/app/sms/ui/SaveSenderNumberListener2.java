/*
 * On the dialog's confirm click, stores the default provider as sender number in the private
 * preferences file, then opens the settings screen.
 */
package app.sms.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import app.messaging.notify.AbstractContactResolver;

class SaveSenderNumberListener2 implements DialogInterface.OnClickListener
{
    final MessageThreadActivity activity;

    SaveSenderNumberListener2(MessageThreadActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        SharedPreferences settings =
            activity.getSharedPreferences("preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putString("senderNumber",
            AbstractContactResolver.defaultProvider);
        // commit writes synchronously, so the value is stored before the settings screen is
        // started.
        prefsEditor.commit();

        Intent i = new Intent(activity, SettingsActivityBase.class);
        activity.startActivity(i);
    }
}
