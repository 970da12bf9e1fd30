/*
 * When the watched view loses focus, asks the new-message screen to schedule its invalid check and
 * refresh the receiver spans and the verified receiver bar; gaining focus does nothing.
 */
package app.sms.ui;

import android.view.View;

class FocusLostListener implements View.OnFocusChangeListener
{
    final AbstractNewMessageActivity owner;

    FocusLostListener(AbstractNewMessageActivity owner)
    {
        this.owner = owner;
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus)
    {
        if (!hasFocus)
        {
            owner.scheduleInvalidCheck();
            owner.updateReceiverSpannables();
            owner.updateVerifiedReceiverBar();
        }
    }
}
