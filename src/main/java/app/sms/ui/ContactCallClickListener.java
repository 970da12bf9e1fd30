/*
 * Handles the confirming click of a dialog about the number selected in a message thread. The
 * thread screen's selectedContactIndex decides whether the raw selectedNumber goes to
 * addToContacts or is parsed into a PhoneNumber and dialled.
 */
package app.sms.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import app.contacts.PhoneNumber;
import app.resources2.StringResources;
import app.messaging.notify.AppLogger;
import com.google.i18n.phonenumbers.NumberParseException;

class ContactCallClickListener implements DialogInterface.OnClickListener
{
    final MessageThreadActivity activity;

    ContactCallClickListener(MessageThreadActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AppLogger.logInfo(MessageThreadActivity.TAG, "ok selected");
        // Choice 0 opens or adds the contact of the number as stored. Any other choice parses it
        // and dials the international format.
        if (activity.selectedContactIndex == 0)
        {
            activity.addToContacts(activity.selectedNumber);
        }
        else
        {
            PhoneNumber pn;
            try
            {
                pn = new PhoneNumber(activity.selectedNumber);
                activity.dialNumber(pn.getInternationalFormat());
            }
            catch (NumberParseException e)
            {
                // A NumberParseException means nothing is dialled; the user only gets this short
                // toast with the cannot-call text.
                Toast.makeText(activity,
                    StringResources.cannotCallContact,
                    Toast.LENGTH_SHORT)
                    .show();
            }
        }
    }
}
