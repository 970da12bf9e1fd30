package de.sydevia.mobile.android.smslib.provider.sms;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import mms.lib.core.model.ImagePart;
import app.resources2.StringResources;

/**
 * Opens the ImagePart held in the view's tag with ACTION_VIEW. Any failure, including a tag
 * of another type, shows the error toast.
 */
class OpenImageClickListener implements View.OnClickListener {
    final MessageCursorAdapter owner;

    OpenImageClickListener(MessageCursorAdapter owner) {
        this.owner = owner;
    }

    @Override public void onClick(View v) {
        try {
            ImagePart imageAttachment = (ImagePart) v.getTag();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(imageAttachment.getUri(), "image/*");
            // The read grant lets the viewing activity open the attachment's content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            owner.context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(owner.context, StringResources.error_play_mms, Toast.LENGTH_LONG).show();
        }
    }
}
