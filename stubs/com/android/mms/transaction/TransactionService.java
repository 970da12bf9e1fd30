/*
 * Stand-in for the MMS download service (com.android.mms.transaction.TransactionService), written
 * for this project from its callers; not the library's code.
 */
package com.android.mms.transaction;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import mms.android.app.util.MessageManager;

/**
 * Handles the download requests of the message lists: extra "uri" names the MMS (content://mms/#),
 * extra "type" 1 asks for its retrieval. No MMS server is reachable from this stand-in, so every
 * retrieval ends as a failed download: the state is stored in the message's "st" column, and the
 * lists offer the download again.
 */
public class TransactionService extends IntentService {

	private static final String TAG = "TransactionService";

	public TransactionService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uri = intent == null ? null : intent.getStringExtra("uri");
		if (uri == null || intent.getIntExtra("type", -1) != 1)
			return;
		Uri message = Uri.parse(uri);
		MessageManager.getInstance().enqueue(message, MessageManager.STATE_FAILED);
		ContentValues values = new ContentValues(1);
		values.put("st", MessageManager.STATE_FAILED);
		try {
			getContentResolver().update(message, values, null, null);
		} catch (RuntimeException e) {
			Log.w(TAG, "download state not stored for " + message, e);
		}
	}
}
