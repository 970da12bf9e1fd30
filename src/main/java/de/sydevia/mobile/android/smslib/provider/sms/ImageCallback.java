/*
 * Puts a bitmap from an asynchronous load onto the first slide view of a message row.
 */
package de.sydevia.mobile.android.smslib.provider.sms;

import mms.lib.core.model.MmsMessage;
import mms.lib.core.util.AsyncLoader;

/**
 * Ignores results for a message other than the one the row shows now.
 */
class ImageCallback extends MessageCursorAdapter.AttachmentCallback {
    final MessageCursorAdapter owner;
    final MmsMessage target;
    final MessageCursorAdapter.ViewHolder holder;

    ImageCallback(MessageCursorAdapter owner, long id, MmsMessage target, MessageCursorAdapter.ViewHolder holder) {
        super(id);
        this.owner = owner;
        this.target = target;
        this.holder = holder;
    }

    @Override
    public void onResult(AsyncLoader.Result result, Throwable error) {
        // Rows are reused, so a result is applied only while holder.timestamp still equals the id
        // captured at construction. A null result or null bitmap is dropped, and the error
        // argument is not read.
        if (id == holder.timestamp)
            if (result != null && result.bitmap != null)
                holder.slideList.getFirstSlideView().getImage().setImageBitmap(result.bitmap);
    }
}
