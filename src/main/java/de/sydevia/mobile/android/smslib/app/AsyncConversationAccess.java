/*
 * Looks up one conversation through a chain of callbacks and hands it to a caller-supplied
 * callback. update builds a thread from an id or URI and queries that single conversation.
 * updateThreads keeps the first thread returned and starts a details query on it, with this object
 * as listener. notifyDataChanged then passes the stored thread to the callback.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.ContentResolver;
import android.content.Context;

import de.sydevia.mobile.android.smslib.model.ThreadObject;
import de.sydevia.mobile.android.smslib.util.Data;

import java.util.List;

public final class AsyncConversationAccess implements IConversationThreadsCallback,
IConversationDetailsCallback {

	private final IAsyncConversationCallback mCallback;
	private final ContentResolver mResolver;

	@Deprecated
	private final Data mMData;

	private ThreadObject mConversation;

	@Deprecated
	public AsyncConversationAccess(IAsyncConversationCallback aCallback, ContentResolver aResolver,
			Data mData) {
		this(aCallback, aResolver);
	}

	public AsyncConversationAccess(IAsyncConversationCallback aCallback, ContentResolver aResolver) {
		this.mCallback = aCallback;
		this.mResolver = aResolver;
		this.mMData = null;
	}

	public final void update(String aThreadIdOrUri, Context context) {
		ThreadObject conversationThread = new ThreadObject(aThreadIdOrUri);
		ConversationThreadsAccess conversationThreadsAccess = new ConversationThreadsAccess(context, this);
		conversationThreadsAccess.querySingleConversation(conversationThread.get_id());
	}

	@Override
	public void updateThreads(List<ThreadObject> aListOfThreads) {
		// An empty result leaves mConversation unchanged and starts no details query.
		if(!aListOfThreads.isEmpty()) {
			this.mConversation = aListOfThreads.get(0);
			new ConversationDetailsAccess(this.mResolver, this).queryDetails(mConversation);
		}
	}

	@Override
	public void notifyDone() {

	}

	@Override
	public void notifyDataChanged() {
		// Passes whatever mConversation holds, which is null if no thread has been loaded yet.
		this.mCallback.notify(mConversation);

	}
}
