package app.ui.dialog;

import android.support.v4.app.j;

import app.sms.ui.BaseActivity;

public abstract class BaseDialogFragment extends j {

    // Clears the dismiss listener of the dialog before delegating to the parent
    @Override
    public void H() {
        if ( Z() != null ) Z().setOnDismissListener(null);

        super.H();
    }

    /**
     * Returns the activity this dialog is attached to.
     * 
     * @return the activity of this dialog
     */
    public final BaseActivity getHost() {
        try {
            // A failed cast becomes an IllegalStateException naming the concrete fragment class; a
            // null value passes the cast and is returned as null.
            return (BaseActivity) a();
        }
        catch ( ClassCastException e ) {
            throw new IllegalStateException("The fragment " + this.getClass().getSimpleName() + " is not attached to a " + BaseActivity.class.getCanonicalName(), e);
        }
    }

}
