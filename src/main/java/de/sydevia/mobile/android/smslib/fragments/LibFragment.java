/*
 * Base for the library's plain fragments, casting the host activity to LibActivity on request.
 */
package de.sydevia.mobile.android.smslib.fragments;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragment;

import de.sydevia.mobile.android.smslib.app.LibActivity;

public class LibFragment extends SherlockFragment {

    /**
     * A host of another type raises IllegalStateException naming this class. A detached fragment
     * returns null, because casting null succeeds.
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

}
