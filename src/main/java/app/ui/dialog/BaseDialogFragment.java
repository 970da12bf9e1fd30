package app.ui.dialog;

import android.support.v4.app.DialogFragment;

import app.sms.ui.BaseActivity;

public abstract class BaseDialogFragment extends DialogFragment {

    // Clears the dismiss listener of the dialog before delegating to the parent
    @Override
    public void onDestroyView() {
        if ( getDialog() != null ) getDialog().setOnDismissListener(null);

        super.onDestroyView();
    }

    /**
     * Returns the activity this dialog is attached to. (Named apart from the final Fragment.getHost().)
     * 
     * @return the activity of this dialog
     */
    public final BaseActivity getHostActivity() {
        try {
            // A failed cast becomes an IllegalStateException naming the concrete fragment class; a
            // null value passes the cast and is returned as null.
            return (BaseActivity) getActivity();
        }
        catch ( ClassCastException e ) {
            throw new IllegalStateException("The fragment " + this.getClass().getSimpleName() + " is not attached to a " + BaseActivity.class.getCanonicalName(), e);
        }
    }

}
