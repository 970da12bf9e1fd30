package app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import app.resources2.StringResources;

/**
 * Class for showing a dialog to inform the user that there is no sender.
 */
public class NoSenderDialog extends BaseDialogFragment {

    public static final String TAG = "d";

    /**
     * Create a new instance of this dialog.
     * 
     * @return the new instance
     */
    public static NoSenderDialog newInstance() {
        // No arguments are stored because the title and message are fixed resources.
        return new NoSenderDialog();
    }

    // Creates the dialog
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener, so pressing it only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(StringResources.dialog_no_sender_title)
                .setMessage(StringResources.dialog_no_sender_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();

    }

}
