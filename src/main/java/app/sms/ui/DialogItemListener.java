/*
 * Dials the number at the position tapped in a dialog list.
 */
package app.sms.ui;

import android.content.DialogInterface;

class DialogItemListener implements DialogInterface.OnClickListener {
final MessageThreadActivity activity;
final String[] items;

DialogItemListener (MessageThreadActivity activity, String[] items) {
	this.activity = activity;
	this.items = items;
}

@Override
public void onClick(DialogInterface dialog, int which) {
	// "which" must be a valid index into the items array the dialog shows.
	activity.dialNumber(items[which]);
}
}
