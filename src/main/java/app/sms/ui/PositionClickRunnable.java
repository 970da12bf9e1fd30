/*
 * Scrolls the thread list to the row holding a given view; the position is looked up when the task
 * runs, and nothing happens if the view no longer belongs to the list.
 */
package app.sms.ui;

import android.view.View;
import android.widget.AdapterView;

class PositionClickRunnable implements Runnable
{
    final FreeMessagePostCallback owner;
    final View view;

    PositionClickRunnable(FreeMessagePostCallback owner, View view)
    {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void run() {
        final int pos = owner.activity.getCapabilitiesText().getPositionForView(view);
        if (pos != AdapterView.INVALID_POSITION)
        {
            owner.activity.scrollToPosition(pos);
        }
    }
}
