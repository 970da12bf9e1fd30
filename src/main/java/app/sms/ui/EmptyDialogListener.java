/*
 * A dialog button handler for the home overview whose click does nothing beyond the dialog's own
 * dismissal.
 */
package app.sms.ui;

import android.content.DialogInterface;

class EmptyDialogListener implements DialogInterface.OnClickListener
{
    final HomeOverviewActivity owner;

    EmptyDialogListener(HomeOverviewActivity owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {}
}
