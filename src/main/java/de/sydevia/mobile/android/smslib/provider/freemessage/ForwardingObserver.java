/*
 * Forwards a change reported by an observed cursor to a FreeMessageThreadsAdapter, which then
 * notifies its own observers so the list is refreshed.
 */
package de.sydevia.mobile.android.smslib.provider.freemessage;

import android.database.DataSetObserver;

class ForwardingObserver extends DataSetObserver {
    final FreeMessageThreadsAdapter adapter;

    ForwardingObserver( FreeMessageThreadsAdapter adapter ) {
        this.adapter = adapter;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        this.adapter.notifyDataSetChanged();
    }
}
