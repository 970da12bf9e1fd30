/*
 * Closes the entry dialog, shows dialog 4 and asks the block-contacts activity to remove the
 * blacklist entry.
 */
package app.sms.ui;

import android.app.Dialog;
import android.view.View;

import app.data.model.BlacklistEntry;

class DismissAndShowListener implements View.OnClickListener {
final BlockContactsActivity activity;
final Dialog dialog;
final int entryId;
final BlacklistEntry entry;

DismissAndShowListener (BlockContactsActivity activity, Dialog dialog2, int id, BlacklistEntry entry) {
	this.activity = activity;
	this.dialog = dialog2;
	this.entryId = id;
	this.entry = entry;
}

@Override
public void onClick(View v) {
	try {
		dialog.dismiss();
	} catch (IllegalArgumentException e) {}
	activity.showDialog(4);
	// The local id is stored before the removal request. The request itself uses the entry's own
	// id.
	activity.pendingRemoveId = entryId;
	BlockContactsActivity.requestRemoveEntry(activity, entry.getEntryId());
}
}
