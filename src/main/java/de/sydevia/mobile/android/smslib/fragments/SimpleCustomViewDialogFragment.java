/*
 * Shows an alert whose body is inflated from a layout resource, with an optional title and one
 * neutral button that closes it. The factories store the layout, title and button resource ids in
 * the arguments, and onCreateDialog reads them back. The dialog can therefore be rebuilt from its
 * arguments alone.
 */
package de.sydevia.mobile.android.smslib.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import de.sydevia.mobile.android.smslib.R;

/**
 * Diese {@link DialogFragment} ist zur Darstellung eines einfachen Dialoges mit benutzerdefinierten Inhalt vorgesehen.
 */
public class SimpleCustomViewDialogFragment extends LibDialogFragment {

    private static final String ARG_CONTENT = "arg:content"; //$NON-NLS-1$
    private static final String ARG_TITLE_ID = "arg:titleId"; //$NON-NLS-1$
    private static final String ARG_BUTTON_TEXT_ID = "arg:buttonTextId"; //$NON-NLS-1$

    public static SimpleCustomViewDialogFragment newInstance(int contentView) {
        // -1 marks "no title", because onCreateDialog sets a title only for ids greater than zero.
        return newInstance(contentView, -1);
    }

    public static SimpleCustomViewDialogFragment newInstance(int contentView, int titleResId) {
        // The button text defaults to the close string.
        return newInstance(contentView, titleResId, R.string.close);
    }

    public static SimpleCustomViewDialogFragment newInstance(int contentView, int titleResId,
            int buttonTextResId) {
        SimpleCustomViewDialogFragment frag = new SimpleCustomViewDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CONTENT, contentView);
        args.putInt(ARG_TITLE_ID, titleResId);
        args.putInt(ARG_BUTTON_TEXT_ID, buttonTextResId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        int title = getArguments().getInt(ARG_TITLE_ID);
        if (title > 0) {
            builder.setTitle(title);
        }

        int viewId = getArguments().getInt(ARG_CONTENT);
        // Inflated with the host LibActivity's themed dialog context. getLibActivity throws if the
        // host is of another type.
        Context themedContext = getLibActivity().getThemedDialogContext();
        View view = LayoutInflater.from(themedContext).inflate(viewId, null);
        builder.setView(view);

        // A null listener means the click only dismisses the dialog.
        builder.setNeutralButton(getArguments().getInt(ARG_BUTTON_TEXT_ID), null);

        return builder.create();
    }
}
