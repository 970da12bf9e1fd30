/*
 * Base for the library's dialog fragments. It casts the host to LibActivity on request and
 * detaches the dialog's dismiss listener before the view is torn down.
 */
package de.sydevia.mobile.android.smslib.fragments;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockDialogFragment;

import de.sydevia.mobile.android.smslib.app.LibActivity;

public abstract class LibDialogFragment extends SherlockDialogFragment {

    /**
     * A host of another type raises IllegalStateException naming this fragment. A detached
     * fragment yields null instead, since casting null succeeds.
     */
    public final LibActivity getLibActivity() throws IllegalStateException {
        final Activity activity = getActivity();
        LibActivity libActivity;
        try {
            libActivity = (LibActivity) activity;
        } catch (final ClassCastException e) {
            throw new IllegalStateException("The fragment " //$NON-NLS-1$
                    + getClass().getSimpleName() + " is not attached to a " //$NON-NLS-1$
                    + LibActivity.class.getCanonicalName(), e);
        }

        return libActivity;
    }

    @Override
    public void onDestroyView() {
        // The dialog is dismissed as part of view teardown, and clearing the listener keeps that
        // dismissal from reaching this fragment's onDismiss.
        if (getDialog() != null) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

}
