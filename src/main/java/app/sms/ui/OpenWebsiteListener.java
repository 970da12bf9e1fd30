/*
 * On any dialog button, opens the failed action URL from AppConstants with a VIEW intent, and the
 * system chooses the app, such as a browser, that displays it.
 */
package app.sms.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the configured failure action URL in a browser.
 */
class OpenWebsiteListener implements DialogInterface.OnClickListener {
    private final MessageThreadActivity activity;

    OpenWebsiteListener(final MessageThreadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int selection) {
        final Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(AppConstants.getInstance().getFailedAction()));
        this.activity.startActivity(browserIntent);
    }
}
