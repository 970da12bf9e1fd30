package de.sydevia.mobile.android.smslib.provider.sms;

import mms.android.app.model.MessageItem;
import mms.android.app.util.ImageLoader;

/**
 * Sets the loaded bitmap on the slide at index. This happens only when the target still has the
 * captured id and a bitmap arrived. Errors are ignored.
 */
class SizedImageCallback extends MessageCursorAdapter.IndexedAttachmentAction {
    final MessageCursorAdapter owner;
    final MessageItem target;
    final MessageCursorAdapter.ViewHolder holder;

    SizedImageCallback(MessageCursorAdapter owner, long id, int index, MessageItem target, MessageCursorAdapter.ViewHolder holder) {
        super(id, index);
        this.owner = owner;
        this.target = target;
        this.holder = holder;
    }

    @Override
    public void onResult(ImageLoader.Result result, Throwable error) {
        if (id == target.getId() && result != null && result.bitmap != null)
            holder.slideList.getSlide(index).setImage(result.bitmap);
    }
}
