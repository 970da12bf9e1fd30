/*
 * Handles a pick among a thread's recipients, stores the chosen entry on the overview activity and
 * messages names at that index.
 */
package app.sms.ui;

import android.content.DialogInterface;
import android.text.TextUtils;

/**
 * Dialog listener that picks one of several recipients of a thread.
 */
class SelectNameListener implements DialogInterface.OnClickListener {
    private final HomeOverviewActivity activity;
    private final String[] names;
    private final String[] numbers;

    SelectNameListener(final HomeOverviewActivity activity, final String[] names, final String[] numbers) {
        this.activity = activity;
        this.names = names;
        this.numbers = numbers;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int selection) {
        this.activity.primaryNumber = this.names[selection];
        // Uses the number at the same index, falling back to the name when that number is empty or
        // null.
        this.activity.contactName = (TextUtils.isEmpty(this.numbers[selection])) ? this.names[selection] : this.numbers[selection];
        this.activity.showMessage(this.names[selection]);
    }
}
