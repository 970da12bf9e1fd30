package de.sydevia.mobile.android.smslib.provider.sms;

import mms.lib.core.model.MmsMessage;

/**
 * Rebinds the message body once a message has loaded, as long as the row still shows that
 * message.
 */
class TextTagListener implements MmsMessage.Callback {
    final MessageCursorAdapter owner;
    final MmsMessage target;
    final MessageCursorAdapter.ViewHolder holder;

    TextTagListener(MessageCursorAdapter owner, MmsMessage target, MessageCursorAdapter.ViewHolder holder) {
        this.owner = owner;
        this.target = target;
        this.holder = holder;
    }

    @Override
    public void onLoaded(MmsMessage item) {
        // A null item or target, or an id that differs, leaves the view as it is.
        if (item != null && target != null) {
            // If the id doesn't match the one that we're showing then ignore it.
            if (item.getId() != holder.timestamp)
                return;

            // Clear the cached text and bind the body again
            target.setText(null);
            // The text is cleared first so the body is bound again from the loaded message.
            owner.bindMessageBody(holder, target, true);
        }
    }
}
