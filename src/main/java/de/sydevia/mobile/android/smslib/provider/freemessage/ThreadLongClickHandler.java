/*
 * Passes a long click on a thread row to the holder's long-click listener together with its
 * LongClickTarget, and always returns true to report the long click as consumed.
 */
package de.sydevia.mobile.android.smslib.provider.freemessage;

import android.view.View;

class ThreadLongClickHandler implements View.OnLongClickListener {
    final FreeMessageThreadsAdapter.ThreadViewHolder holder;

    ThreadLongClickHandler( FreeMessageThreadsAdapter.ThreadViewHolder holder ) {
        this.holder = holder;
    }

    @Override
    public boolean onLongClick( View view ) {
        this.holder.longClickListener.fillView( view, this.holder.longClickData );
        return true;
    }
}
