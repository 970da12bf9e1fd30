/*
 * Looks up the conversation for a phone number in two stages. sendMessage starts a thread query
 * with this object as its callback. onConversationsLoaded keeps the first conversation and starts
 * a details query, and onDetailsChanged passes that conversation to the result callback. Both
 * empty results and a null entry report null straight away.
 */
package app.sms.ui;

import android.content.ContentResolver;
import android.content.Context;

import java.util.List;

import app.data.model.SmsConversation;
import app.messaging.notify.AbstractContactResolver;

public final class SmsMessageLoader implements ListCallback, SimpleCallback {

	private final ContentResolver resolver;
	private final ResultCallback callback;
	/**
	 * Holds the first loaded conversation between the two queries; until a load sets it,
	 * onDetailsChanged reports null.
	 */
	private SmsConversation currentMessage;

	@Deprecated
	private final AbstractContactResolver legacyLoader;

	public SmsMessageLoader(ResultCallback callback, ContentResolver resolver) {
		this.callback = callback;
		this.resolver = resolver;
		legacyLoader = null;
	}

	@Override
	public void onDetailsChanged() {
		callback.onResult(currentMessage);
	}

	/**
	 * Sends nothing itself: it builds a conversation from the number only to get its thread id,
	 * then refreshes that thread.
	 */
	public final void sendMessage(final String smsNumber, Context context) {
		final SmsConversation fakeMessage = new SmsConversation(smsNumber);
		final ConversationThreadsQuery loader = new ConversationThreadsQuery(context, this);
		loader.refreshThread(fakeMessage.getThreadId());
	}

	@Override
	public void onConversationsLoaded(List<SmsConversation> result) {
		// An empty list and a null first entry both report null. Otherwise the details query runs,
		// and onDetailsChanged later hands currentMessage to the callback.
		if (result.isEmpty())
			callback.onResult(null);
		else {
			currentMessage = result.get(0);

			if (currentMessage == null)
				callback.onResult(null);
			else {
				final ConversationDetailsQuery loader = new ConversationDetailsQuery(resolver, this);
				loader.startConversationQuery(currentMessage);
			}
		}
	}

	@Override
	public void onLoadingFinished() {
	}
}
