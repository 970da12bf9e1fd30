package de.sydevia.mobile.android.smslib.provider.sms;

import mms.android.app.model.MessageItem;
import mms.android.app.util.ImageLoader;

/**
 * Ignores results for a message other than the one this callback was created for.
 */
class ImageCallback extends MessageCursorAdapter.AttachmentCallback {
    final MessageCursorAdapter owner;
    final MessageItem target;
    final MessageCursorAdapter.ViewHolder holder;

    ImageCallback(MessageCursorAdapter owner, long id, MessageItem target, MessageCursorAdapter.ViewHolder holder) {
        super(id);
        this.owner = owner;
        this.target = target;
        this.holder = holder;
    }

    @Override
    public void onResult(ImageLoader.Result result, Throwable error) {
        // The error is not read. A failed or empty result, or another message's id, leaves the
        // first slide's image unchanged.
        if (id == target.getId())
            if (result != null && result.bitmap != null)
                holder.slideList.getFirstSlideView().getImage().setImageBitmap(result.bitmap);
    }
}
