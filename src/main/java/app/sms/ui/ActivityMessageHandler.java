/*
 * Dispatches messages sent to the new-message activity's handler to activity methods by their what
 * code, and returns true for each code it handles. Code 4 comes from ReceiverWatcherTask and code
 * 6 from HideProgressRunnable; codes 4 and 5 run the same action.
 */
package app.sms.ui;

import android.os.Handler;
import android.os.Message;

class ActivityMessageHandler implements Handler.Callback {
    final AbstractNewMessageActivity activity;

    ActivityMessageHandler(final AbstractNewMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(final Message msg) {
        switch (msg.what) {
            case 1:
                this.activity.checkReceiversFromNewAndExisting();
                return true;
            // Suppresses the text watcher first, then runs the throttled progress display on a
            // separate thread through DeferredLoadRunnable.
            case 2:
                this.activity.messageTextWatcher.suppress();
                new Thread(new DeferredLoadRunnable(this)).start();
                return true;
            case 3:
                this.activity.refreshReceivers();
                return true;
            case 4:
            case 5:
                this.activity.checkReceiversFromNew();
                return true;
            case 6:
                if (this.activity.canSend()) {
                    this.activity.activateSendButton();
                } else {
                    this.activity.deactivateSendButton();
                }
                this.activity.refreshOptionsMenu();
                return true;
            // Returning false lets the Handler process the message in its own handleMessage.
            default:
                return false;
        }
    }
}
