/*
 * Shows an alert asking the user to make this app the default SMS app. OK starts the system's
 * change-default-SMS activity for this app's package, and "later" only closes the alert. The
 * package name is captured in onAttach, before the dialog is built, and is read again when OK is
 * clicked. A message resource id passed to the factory replaces the default message.
 */
package de.sydevia.mobile.android.smslib.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;

import de.sydevia.mobile.android.smslib.R;

/**
 * Dialog, welches nach der Berechtigung fragt die App als Standard-SMS-App einzurichten.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class DefaultSmsAppDialog extends LibDialogFragment {

    /**
     * Argument key for the message resource id. A value of zero or less selects the
     * app_is_not_default text.
     */
    private static final String ARG_MSG_RES = "msgRes"; //$NON-NLS-1$

    public static final String TAG_DEFAULT_SMS_DIALOG = DefaultSmsAppDialog.class
            .getSimpleName();
    private String packageName;

    /**
     * Create a new instance of DefaultApp Dialog
     */
    public static DefaultSmsAppDialog newInstance() {
        // Stores 0, which onCreateDialog treats as "no custom message".
        return newInstance(0);
    }

    /**
     * Create a new instance of DefaultApp Dialog
     */
    public static DefaultSmsAppDialog newInstance(int messageResId) {
        DefaultSmsAppDialog diag = new DefaultSmsAppDialog();

        Bundle args = new Bundle();
        args.putInt(ARG_MSG_RES, messageResId);
        diag.setArguments(args);

        return diag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Kept in a field because the OK listener runs after attach and reads it through
        // getPackageName.
        packageName = activity.getPackageName();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read from the arguments bundle, so a recreated fragment shows the same message.
        int messageId = getArguments().getInt(ARG_MSG_RES);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // For example, newInstance(0) yields messageId 0 and so the default text, while any
        // positive resource id is shown as given.
        builder
                .setMessage(messageId > 0 ? messageId : R.string.app_is_not_default)
                .setTitle(R.string.default_sms_app)
                .setNegativeButton(R.string.later, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The extra names the package that the system activity offers to make the
                        // default SMS app, and the user confirms there.
                        Intent intent = new Intent(
                                Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                                getPackageName());
                        startActivity(intent);
                    }
                });

        return builder.create();
    }

    /**
     * Returns null until onAttach has run.
     */
    public String getPackageName() {
        return packageName;
    }

}
