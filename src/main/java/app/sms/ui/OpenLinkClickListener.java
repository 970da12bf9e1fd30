/*
 * Opens the link from the failed-action setting of AppConstants with an ACTION_VIEW intent,
 * letting the system choose an app such as a browser for that URI.
 */
package app.sms.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Dialog click listener that opens the configured link in a browser.
 */
class OpenLinkClickListener implements DialogInterface.OnClickListener {
    final SettingsActivityBase owner;

    OpenLinkClickListener(final SettingsActivityBase activity) {
        owner = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.getInstance().getFailedAction())));
    }
}
