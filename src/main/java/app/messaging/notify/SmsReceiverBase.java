/*
 * Base broadcast receiver whose refreshDefaultSms only plays the conversation sound via
 * NotificationHelper.
 */
package app.messaging.notify;

import android.content.BroadcastReceiver;
import android.content.Context;

public abstract class SmsReceiverBase extends BroadcastReceiver
{
    public void refreshDefaultSms(Context context)
    {
        NotificationHelper.playConversationSound(context);
    }
}
