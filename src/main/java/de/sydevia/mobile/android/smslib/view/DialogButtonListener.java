package de.sydevia.mobile.android.smslib.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Listener for AlertDialog
 */
public abstract class DialogButtonListener implements View.OnClickListener, DialogInterface.OnClickListener {

	/** Das Dialog-Objekt */
	private final AlertDialog dialog;

	/**
	 * Creates a new DialogButtonListener
	 * 
	 * @param dialog
	 */
	public DialogButtonListener(final AlertDialog dialog) {
		// This dialog is the one passed to onButtonClick for plain view clicks.
		this.dialog = dialog;
	}

	/**
	 * Dies wird von den normalen Buttons aufgerufen
	 */
	@Override
	public final void onClick(View v) {

		// Stays 0 when v is none of the three dialog buttons; onButtonClick is still called with
		// 0, which matches no BUTTON_ constant.
		int which = 0;

		// Buttons are compared by identity; getButton returns null until the dialog has been
		// shown.
		if (v == dialog.getButton(DialogInterface.BUTTON_POSITIVE)) {
			which = DialogInterface.BUTTON_POSITIVE;
		} else if (v == dialog.getButton(DialogInterface.BUTTON_NEGATIVE)) {
			which = DialogInterface.BUTTON_NEGATIVE;
		} else if (v == dialog.getButton(DialogInterface.BUTTON_NEUTRAL)) {
			which = DialogInterface.BUTTON_NEUTRAL;
		}

		onButtonClick(this.dialog, which);
	}

	/**
	 * Wird von Verlaufs-Buttons aufgerufen
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The cast expects the calling dialog to be an AlertDialog.
		onButtonClick((AlertDialog) dialog, which);
	}

	/**
	 * Die zusammengefasste Methode fuer Verlaufs-Buttons und normale Buttons
	 * 
	 * @param dialog
	 * {@link AlertDialog}
	 * @param which
	 * welcher Button gedrueckt wurde
	 */
	public abstract void onButtonClick(final AlertDialog dialog, final int which);
}
