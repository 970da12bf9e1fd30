/*
 * Forwards a row checkbox toggle to the owning adapter's selection listener, along with the row's
 * message id and whether its transport type is exactly "mms".
 */
package de.sydevia.mobile.android.smslib.provider.sms;

import android.widget.CompoundButton;

class DeleteCheckedListener implements CompoundButton.OnCheckedChangeListener {

	final long messageId;
	final String transportType;
	final DeleteThreadAdapter owner;

	DeleteCheckedListener(DeleteThreadAdapter owner, long messageId, String transportType) {
		this.owner = owner;
		this.messageId = messageId;
		this.transportType = transportType;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		owner.listener.onSelectionChanged(messageId, isChecked, "mms".equals(transportType));
	}
}
