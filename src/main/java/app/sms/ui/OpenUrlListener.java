/*
 * On any dialog button, opens the read action URL from AppConstants with a VIEW intent, so the
 * system chooses the installed app, such as a browser, that shows it.
 */
package app.sms.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the configured read action URL in a browser.
 */
class OpenUrlListener implements DialogInterface.OnClickListener {
    private final MessageThreadActivity activity;

    OpenUrlListener(final MessageThreadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int selection) {
        final Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(AppConstants.getInstance().getReadAction()));
        this.activity.startActivity(browserIntent);
    }
}
