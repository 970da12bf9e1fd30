/*
 * When the dialog is cancelled, removes dialog 9 from the thread activity so that the next
 * showDialog(9) builds it again.
 */
package app.sms.ui;

import android.content.DialogInterface;

class CancelDialogListener2 implements DialogInterface.OnCancelListener {
final MessageThreadActivity activity;

CancelDialogListener2 (MessageThreadActivity activity) {
	this.activity = activity;
}

@Override
public void onCancel(DialogInterface dialog) {
	activity.removeDialog(9);
}
}
