/*
 * Shows a fixed alert saying that no sender number is set. Its single OK button has no listener,
 * so clicking it only closes the alert.
 */
package de.sydevia.mobile.android.smslib.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import de.sydevia.mobile.android.smslib.R;

public class MissingSenderNumberDialog extends LibDialogFragment {

    public static final String TAG = MissingSenderNumberDialog.class.getSimpleName();

    /**
     * Factory method to create a new Instance of {@link MissingSenderNumberDialog}.
     * 
     * @return a new instance.
     */
    public static MissingSenderNumberDialog newInstance() {
        // No arguments are set, because the title and message come only from resources.
        MissingSenderNumberDialog fragment = new MissingSenderNumberDialog();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_no_sender_title)
                .setMessage(R.string.dialog_no_sender_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

}
