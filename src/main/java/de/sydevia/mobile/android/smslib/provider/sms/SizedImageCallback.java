package de.sydevia.mobile.android.smslib.provider.sms;

import mms.lib.core.model.MmsMessage;
import mms.lib.core.util.AsyncLoader;

/**
 * Sets the loaded bitmap on the slide at index. This happens only when the row still shows the
 * message of the captured id and a bitmap arrived. Errors are ignored.
 */
class SizedImageCallback extends MessageCursorAdapter.IndexedAttachmentAction {
    final MessageCursorAdapter owner;
    final MmsMessage target;
    final MessageCursorAdapter.ViewHolder holder;

    SizedImageCallback(MessageCursorAdapter owner, long id, int index, MmsMessage target, MessageCursorAdapter.ViewHolder holder) {
        super(id, index);
        this.owner = owner;
        this.target = target;
        this.holder = holder;
    }

    @Override
    public void onResult(AsyncLoader.Result result, Throwable error) {
        if (id == holder.timestamp && result != null && result.bitmap != null)
            holder.slideList.getSlideView(index).showImage(result.bitmap);
    }
}
