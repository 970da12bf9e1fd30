package app.sms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import app.messaging.notify.AppLogger;
import app.messaging.notify.PrefsUtil;
import app.ui.dialog.UpdateAppDialog;

class ForceUpdateReceiver extends BroadcastReceiver {
    final BaseActivity outer;

    ForceUpdateReceiver(BaseActivity outer) {
        this.outer = outer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final SharedPreferences pr;
        // Both values come from the "update" preferences. A missing status reads as 0, and a
        // missing flag reads as not yet notified.
        int updateStatus = (pr = PrefsUtil.namedPrefs(outer, "update"))
                .getInt("appUpdateStatus", 0);
        boolean wasNotified = pr.getBoolean("appUpdateNotified", false);
        AppLogger.logVerbose("LibActivity", new StringBuilder().append("received forceupdate broadcast, old? ").append(wasNotified).toString());
        // The dialog is skipped without an update status (0), if the user was already notified or if findFragmentByTag(...) returns
        // something for "UpdateAppDialogFragment". Either check alone stops a second dialog.
        if (updateStatus > 0 && !wasNotified && outer.getSupportFragmentManager().findFragmentByTag("UpdateAppDialogFragment") == null) {
            AppLogger.logVerbose("LibActivity", "received new force update");

            UpdateAppDialog.newInstanceFromPreferences(pr, updateStatus).showIfNotVisible(outer.getSupportFragmentManager());
        }
    }
}
