/*
 * Runnable that waits about one second and then cancels the new-messages notification. An
 * interrupt only cuts the wait short, and the cancel still runs.
 */
package app.messaging.notify;

import android.content.Context;

import app.resources2.ViewIds;

final class NewMessagesNotifier implements Runnable {
    final Context context;

    NewMessagesNotifier(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }

        NotificationHelper.cancelNotification(this.context, ViewIds.notification_id_new_messages);
    }
}
