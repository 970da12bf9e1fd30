/*
 * Closes the new-message screen, first opening the thread at the given URI with the given numbers
 * unless the launching intent set the dontShowThreadKey extra to true.
 */
package app.sms.ui;

import android.content.Intent;
import android.net.Uri;

class LaunchThreadRunnable implements Runnable
{
    final AbstractNewMessageActivity activity;
    final Uri uri;
    final String[] numbers;

    LaunchThreadRunnable(AbstractNewMessageActivity activity,
                         Uri uri, String[] numbers)
    {
        this.activity=activity;
        this.uri=uri;
        this.numbers=numbers;
    }

    @Override
    public void run() {

        if (!activity.getIntent().getBooleanExtra(AbstractNewMessageActivity.dontShowThreadKey, false))
        {
            // setWidgetClass fills in the target component, numbers travel in the
            // IReceiverInfo.NUMBERS extra, and FLAG_ACTIVITY_SINGLE_TOP reuses a matching screen
            // already on top instead of stacking a new one.
            Intent i = new Intent();
            activity.setWidgetClass(i);
            i.setData(uri);
            i.putExtra("IReceiverInfo.NUMBERS", numbers);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(i);
        }
        // Reached on both branches, so the composer closes whether or not a thread is shown.
        activity.finish();
    }
}
