package app.sms.ui;

import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageAdapter;
import android.view.View;

/**
 * Item click listener that handles the selected row on the activity's handler.
 */
class FreeMessagePostCallback implements FreeMessageAdapter.ItemClickListener {
    final MessageThreadActivity activity;

    FreeMessagePostCallback(final MessageThreadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRowSelected(final View view) {
        // The row is handled on handler3 after this callback returns, not inline.
        this.activity.handler3.post(new PositionClickRunnable(this, view));
    }
}
