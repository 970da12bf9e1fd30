/*
 * When fillView is given a message item, it builds an argument bundle and asks the
 * MessageThreadActivity to show dialog id 9. Free messages carry only the body; SMS items also
 * carry the message id and showState as "success". Any other item type is ignored.
 */
package app.sms.ui;

import android.os.Bundle;
import android.view.View;

import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageAdapter;
import de.sydevia.mobile.android.smslib.provider.sms.MessageThreadAdapter;
import de.sydevia.mobile.android.smslib.view.ViewFiller;

class MessageItemClickListener implements ViewFiller {
    final MessageThreadActivity parent;

    MessageItemClickListener(MessageThreadActivity parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void fillView(View view, Object item) {
        Bundle args;
        boolean isFree;
        if (item instanceof FreeMessageAdapter.MessageDetails) {
            args = new Bundle();
            final FreeMessageAdapter.MessageDetails free = (FreeMessageAdapter.MessageDetails)item;
            args.putString("message", free.body);
            isFree = true;
        } else if (item instanceof MessageThreadAdapter.MessageInfo) {
            args = new Bundle();
            final MessageThreadAdapter.MessageInfo sms = (MessageThreadAdapter.MessageInfo)item;
            args.putLong("messageId", sms.messageId);
            args.putString("message", sms.body);
            args.putBoolean("success", sms.showState);
            isFree = false;
        } else {
            return;
        }

        // Both kinds set this flag, so the bundle shows which of the two key sets it holds.
        args.putBoolean("isFreeMessage", isFree);
        parent.showDialog(9,
                args);
    }
}
