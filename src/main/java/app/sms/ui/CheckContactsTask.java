package app.sms.ui;

import de.sydevia.mobile.android.smslib.services.number.VerifiedNumbers;

/**
 * Shows the number dialog if numbers are stored, else starts adding a number.
 */
class CheckContactsTask implements Runnable {
    final SettingsActivityBase owner;

    CheckContactsTask(final SettingsActivityBase activity) {
        owner = activity;
    }

    @Override
    public void run() {
        // If verified numbers are stored, dialog 2 offers them. With none, the user goes straight
        // to adding a number.
        if (VerifiedNumbers.loadVerifiedNumbers(owner.prefs).size() > 0) {
            owner.showFreshDialog(2);
        } else {
            owner.onAddNumberClicked();
        }
    }
}
