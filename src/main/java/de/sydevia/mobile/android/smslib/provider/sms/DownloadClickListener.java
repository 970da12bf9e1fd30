/*
 * Starts fetching a message when its download button is clicked. The row swaps its play button for
 * its media layout, and TransactionService is started with the message URI as a string extra plus
 * a type extra. MessageManager then queues the same URI with a status code. The owning adapter
 * supplies the context for the service.
 */
package de.sydevia.mobile.android.smslib.provider.sms;

import android.content.Intent;
import android.view.View;

import com.android.mms.transaction.TransactionService;

import mms.lib.core.model.MmsMessage;
import mms.android.app.util.MessageManager;

/**
 * Starts the download of a message through the TransactionService.
 */
class DownloadClickListener implements View.OnClickListener {
    final MessageCursorAdapter owner;
    final MessageCursorAdapter.ViewHolder holder;
    final MmsMessage request;

    DownloadClickListener(MessageCursorAdapter owner, MessageCursorAdapter.ViewHolder holder, MmsMessage request) {
        this.owner = owner;
        this.holder = holder;
        this.request = request;
    }

    @Override
    public void onClick(View v) {
        // Show the media layout and hide the button
        holder.mediaLayout.setVisibility(View.VISIBLE);
        holder.playButton.setVisibility(View.GONE);

        // Create and start the intent
        Intent intent = new Intent(owner.context, TransactionService.class);
        intent.putExtra("uri", request.uri.toString());
        intent.putExtra("type", 1);
        owner.context.startService(intent);

        MessageManager.getInstance().enqueue(request.uri, 136);
    }
}
