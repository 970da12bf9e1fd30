/*
 * Forwards a row checkbox change to the host adapter's selectionListener, together with the item
 * id fixed when the listener was made.
 */
package de.sydevia.mobile.android.smslib.provider.freemessage;

import android.widget.CompoundButton;

class ItemCheckListener implements CompoundButton.OnCheckedChangeListener {

	final FreeMessageDeleteAdapter host;
	final long itemId;
	
	ItemCheckListener(FreeMessageDeleteAdapter host, long itemId) {
		this.host = host;
		this.itemId = itemId;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		host.selectionListener.setChecked(itemId, isChecked);
	}

}
