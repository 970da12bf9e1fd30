/*
 * Lets a tap on the message text expand or collapse the panel by flipping the toggle, which in
 * turn triggers ExpandCheckListener. Only an expansion is reported to the item click listener.
 */
package de.sydevia.mobile.android.smslib.provider.freemessage;

import android.view.View;

class ToggleClickListener implements View.OnClickListener {

	final FreeMessageAdapter.MessageGroupObserver holder;
	final FreeMessageAdapter adapter;
	
	ToggleClickListener(FreeMessageAdapter.MessageGroupObserver holder, FreeMessageAdapter adapter) {
		this.holder = holder;
		this.adapter = adapter;
	}
	
	@Override
	public void onClick(View view) {
        holder.viewHolder.toggle.toggle();
        if (adapter.itemClickListener != null && holder.viewHolder.toggle.isChecked()) {
            // Passes the parent of the tapped view, and only when the listener exists.
            adapter.itemClickListener.onRowSelected((View) view.getParent());
        }
	}

}
