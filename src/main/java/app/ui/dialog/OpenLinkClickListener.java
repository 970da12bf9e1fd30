package app.ui.dialog;

import android.content.DialogInterface;
import android.content.Intent;

import app.sms.ui.AppConstants;

class OpenLinkClickListener implements DialogInterface.OnClickListener {

    /**
     * The owning fragment is kept so the intent is handed to it rather than to the
     * DialogInterface.
     */
    private final UpdateAppDialog dialog;

    /**
     * Creates a new instance of this class.
     * 
     * @param dialog the dialog this listener belongs to
     */
    OpenLinkClickListener(UpdateAppDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market activity is not kept in the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        intent.setData(AppConstants.getInstance().getMarketUri());
        this.dialog.startActivity(intent);
    }
}
