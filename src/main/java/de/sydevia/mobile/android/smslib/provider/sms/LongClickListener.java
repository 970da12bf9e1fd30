/*
 * Long-press handler for one message row: it passes the pressed view and its message to the owning
 * adapter's listener through fillView, then returns true so the event counts as consumed.
 */
package de.sydevia.mobile.android.smslib.provider.sms;

import android.view.View;

class LongClickListener implements View.OnLongClickListener {
    final MessageThreadAdapter owner;
    final MessageThreadAdapter.MessageInfo item;

    LongClickListener( MessageThreadAdapter owner, MessageThreadAdapter.MessageInfo item ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public boolean onLongClick( View v ) {
        owner.listener.fillView( v, item );
        return true;
    }
}
