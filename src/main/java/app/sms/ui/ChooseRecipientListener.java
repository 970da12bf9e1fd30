/*
 * Handles taps in a thread options dialog, reading the thread id, names and numbers from the
 * Bundle passed to bindDialog, which must be called before any click. With three items in the
 * dialog adapter, the options are open thread, message a recipient and dialog 103; with any other
 * count, only open thread and dialog 103.
 */
package app.sms.ui;

import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Handles the selection in the thread options dialog.
 */
class ChooseRecipientListener implements HomeOverviewActivity.DialogClickHandler {
    private final HomeOverviewActivity activity;
    private Bundle args;

    ChooseRecipientListener(final HomeOverviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void bindDialog(final Bundle dialogArgs) {
        this.args = dialogArgs;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int selection) {
        final String[] names = this.args.getStringArray("names");
        final String[] numbers = this.args.getStringArray("numbers");
        final long threadId = this.args.getLong("threadId");
        if (this.activity.dialogAdapter.getCount() == 3) {
            switch (selection) {
                case 0:
                    this.activity.showSmsThread(threadId, numbers);
                    break;
                case 1:
                    // With several recipients, dialog 104 is removed first so showDialog builds it
                    // again with these arguments rather than reusing a cached dialog; a single
                    // recipient is messaged directly.
                    if (names.length > 1) {
                        this.activity.removeDialog(104);
                        this.activity.showDialog(104, this.args);
                    } else {
                        this.activity.showMessage(numbers[0]);
                    }
                    break;
                case 2:
                    this.activity.showDialog(103, this.args);
                    break;
            }
        } else {
            switch (selection) {
                case 0:
                    this.activity.showSmsThread(threadId, numbers);
                    break;
                case 1:
                    this.activity.showDialog(103, this.args);
                    break;
            }
        }
    }
}
