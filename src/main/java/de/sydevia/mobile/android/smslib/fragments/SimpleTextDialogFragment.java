/*
 * Shows an alert with a text message, an optional title and one neutral button that closes it.
 * Factories store either a content resource id or a CharSequence, and either a title resource id
 * or a title string. onCreateDialog prefers each resource id when it is greater than zero and
 * otherwise falls back to the text. The shorter overloads delegate with -1 for "no title" and the
 * close string as the button text.
 */
package de.sydevia.mobile.android.smslib.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.R;

/**
 * Diese {@link DialogFragment} ist zur Darstellung eines einfachen Dialoges mit Textinhalt vorgesehen.
 */
public class SimpleTextDialogFragment extends LibDialogFragment {
    private static final String ARG_CONTENT_ID = "arg:contentId"; //$NON-NLS-1$
    private static final String ARG_CONTENT = "arg:content"; //$NON-NLS-1$
    private static final String ARG_TITLE_ID = "arg:titleId"; //$NON-NLS-1$
    private static final String ARG_TITLE_TEXT = "arg:titleText"; //$NON-NLS-1$
    private static final String ARG_BUTTON_TEXT_ID = "arg:buttonTextId"; //$NON-NLS-1$

    public static SimpleTextDialogFragment newInstance(
            CharSequence content) {
        // Chains to (content, -1, close), giving an untitled dialog.
        return newInstance(content, -1);
    }

    public static SimpleTextDialogFragment newInstance(
            int contentResId) {
        return newInstance(contentResId, -1, R.string.close);
    }

    public static SimpleTextDialogFragment newInstance(
            CharSequence content, int titleResId) {
        return newInstance(content, titleResId, R.string.close);
    }

    public static SimpleTextDialogFragment newInstance(
            int contentResId, int titleResId) {
        return newInstance(contentResId, titleResId, R.string.close);
    }

    public static SimpleTextDialogFragment newInstance(
            int contentResId, int titleResId, int buttonTextResId) {
        SimpleTextDialogFragment frag = new SimpleTextDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CONTENT_ID, contentResId);
        // Null text entries make onCreateDialog rely on the resource ids. A content id of zero or
        // less therefore leaves the message null.
        args.putCharSequence(ARG_CONTENT, null);
        args.putInt(ARG_TITLE_ID, titleResId);
        args.putString(ARG_TITLE_TEXT, null);
        args.putInt(ARG_BUTTON_TEXT_ID, buttonTextResId);
        frag.setArguments(args);
        return frag;
    }

    public static SimpleTextDialogFragment newInstance(
            CharSequence content, int titleResId, int buttonTextResId) {
        SimpleTextDialogFragment frag = new SimpleTextDialogFragment();
        Bundle args = new Bundle();
        // Null content is stored as an empty string. The content id key stays absent, so getInt
        // returns 0 and onCreateDialog takes this text.
        args.putCharSequence(ARG_CONTENT, content != null ? content : ""); //$NON-NLS-1$
        args.putInt(ARG_TITLE_ID, titleResId);
        args.putString(ARG_TITLE_TEXT, null);
        args.putInt(ARG_BUTTON_TEXT_ID, buttonTextResId);
        frag.setArguments(args);
        return frag;
    }

    public static SimpleTextDialogFragment newInstance(
            CharSequence content, String titleText, int buttonTextResId) {
        SimpleTextDialogFragment frag = new SimpleTextDialogFragment();
        Bundle args = new Bundle();
        args.putCharSequence(ARG_CONTENT, content != null ? content : ""); //$NON-NLS-1$
        // -1 forces onCreateDialog past the title id and onto titleText.
        args.putInt(ARG_TITLE_ID, -1);
        args.putString(ARG_TITLE_TEXT, titleText);
        args.putInt(ARG_BUTTON_TEXT_ID, buttonTextResId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        int title = getArguments().getInt(ARG_TITLE_ID);
        // For example, titleResId -1 with titleText "Info" gives the title "Info". A null or empty
        // titleText leaves the dialog untitled.
        if (title > 0) {
            builder.setTitle(title);
        } else {
            String titleTxt = getArguments().getString(ARG_TITLE_TEXT);
            if (!TextUtils.isEmpty(titleTxt)) {
                builder.setTitle(titleTxt);
            }
        }

        // This is 0 for the CharSequence factories, which never store the key, so their text is
        // used.
        int message = getArguments().getInt(ARG_CONTENT_ID);
        if (message > 0) {
            builder.setMessage(message);
        } else {
            builder.setMessage(getArguments().getCharSequence(ARG_CONTENT));
        }

        // The button has no listener, so a click simply dismisses the dialog.
        builder.setNeutralButton(getArguments().getInt(ARG_BUTTON_TEXT_ID), null);

        return builder.create();
    }
}
