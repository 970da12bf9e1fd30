/*
 * Passes a click on a thread row to the holder's click listener together with its ClickTarget,
 * which is read at click time and so reflects the row's last bind.
 */
package de.sydevia.mobile.android.smslib.provider.freemessage;

import android.view.View;

class ThreadClickHandler implements View.OnClickListener {
    final FreeMessageThreadsAdapter.ThreadViewHolder holder;

    ThreadClickHandler( FreeMessageThreadsAdapter.ThreadViewHolder holder ) {
        this.holder = holder;
    }

    @Override
    public void onClick( View view ) {
        this.holder.clickListener.bindView( view, this.holder.clickData );
    }
}
