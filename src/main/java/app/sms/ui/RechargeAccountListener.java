package app.sms.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the page to recharge the account in a browser.
 */
class RechargeAccountListener implements DialogInterface.OnClickListener {
    private final MessageThreadActivity activity;

    RechargeAccountListener(final MessageThreadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int selection) {
        final Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(AppConstants.getInstance().getProviderAuthority()));
        this.activity.startActivity(browserIntent);
    }
}
