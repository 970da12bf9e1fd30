/*
 * Routes clicks from the dialog interface and plain view clicks on an AlertDialog's buttons into
 * one abstract onClick(AlertDialog, int). Subclasses then handle a button press the same way,
 * whether the listener is registered through the dialog or directly on a button view.
 */
package de.sydevia.mobile.android.smslib.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

public abstract class AlertDialogButtonClickListener implements View.OnClickListener, DialogInterface.OnClickListener {

	
	private final AlertDialog dialog;
	
	public AlertDialogButtonClickListener(AlertDialog dialog) {
		this.dialog = dialog;
	}
	
	public abstract void onClick(AlertDialog dialog, int which);
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		onClick((AlertDialog) dialog, which);
	}
	
	@Override
	public final void onClick(View v) {
		if (v == dialog.getButton(AlertDialog.BUTTON_POSITIVE)) {
			onClick(dialog, AlertDialog.BUTTON_POSITIVE);
		} else if (v == dialog.getButton(AlertDialog.BUTTON_NEGATIVE)) {
			onClick(dialog, AlertDialog.BUTTON_NEGATIVE);
		} else if (v == dialog.getButton(AlertDialog.BUTTON_NEUTRAL)) {
			onClick(dialog, AlertDialog.BUTTON_NEUTRAL);
		} else {
			// Views other than the three dialog buttons report which as 0.
			onClick(dialog, 0);
		}
	}

}
