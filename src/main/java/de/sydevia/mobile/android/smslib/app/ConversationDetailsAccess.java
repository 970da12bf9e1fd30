/*
 * Fills in, for one SMS/MMS conversation, each partner's number and contact display name and
 * whether the thread holds a draft. queryDetailsBlocking runs the queries on the caller's thread.
 * queryDetails starts them through AsyncQueryHandler, and onQueryComplete dispatches by token,
 * chaining a display-name lookup after each number result and notifying the callback after each
 * update. Results are written straight into the passed ConversationPartner and ThreadObject.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import de.sydevia.mobile.android.smslib.model.ConversationPartner;
import de.sydevia.mobile.android.smslib.model.Phone;
import de.sydevia.mobile.android.smslib.model.ThreadObject;
import de.sydevia.mobile.android.smslib.provider.sms.SMSContentProviderHelper;
import de.sydevia.mobile.android.smslib.util.Data;
import de.sydevia.mobile.android.smslib.util.Log;

/**
 * This query handler allows to fetch information for the following:
 * 1. Involved ConversationPartners and their detailed information
 * 2. is this conversation a draft?
 */
@Deprecated
public final class ConversationDetailsAccess extends AsyncQueryHandler {

	private static final int TOKEN_NUMBER = 1;

	private static final int TOKEN_MESSAGES = 2;

	/**
	 * Value of the message type column that marks a draft; it shares the number 3 with
	 * TOKEN_DISPLAY_NAME but is a column value, not a query token.
	 */
	private static final int DRAFT_MESSAGE_TYPE = 3;

	private static final int TOKEN_DISPLAY_NAME = 3;

	private final IConversationDetailsCallback mCallback;

	@Deprecated
	private final Data mData;

	private static final String TAG = "ConversationDetailsAccess";

	@Deprecated
	public ConversationDetailsAccess(ContentResolver aContentResolver,
			IConversationDetailsCallback aCallback, Data aData) {
		
		this(aContentResolver, aCallback);
	}
	
	public ConversationDetailsAccess(ContentResolver aContentResolver,
			IConversationDetailsCallback aCallback) {
		super(aContentResolver);

		mCallback = aCallback;
		mData = null;
	}

	/**
	 * Synchronized on this handler, so two blocking calls do not interleave. updateNumberAndName
	 * also starts an asynchronous display-name query, so onQueryComplete can later set the name
	 * and notify the callback on this path too.
	 */
	public final synchronized void queryDetailsBlocking(Context context,
			ThreadObject aConversation) {

		ContentResolver resolver = context.getContentResolver();

		for (ConversationPartner partner : aConversation
				.getConversationPartner()) {
			Cursor cursor = null;
			
			// Errors are caught per partner, so one failed lookup still lets the remaining
			// partners be processed.
			try {

				final Long recipient = partner.id;

				final Uri uri = ContentUris.withAppendedId(
						SMSContentProviderHelper.CONTENT_URI_MMS_SMS_CANONCIAL_ADDRESSES,
						recipient);

				cursor = resolver.query(uri, null, null, null, null);
				updateNumberAndName(partner, cursor);
				cursor.close();
				
				// second query for display name
				final String[] CONTACT_PROJECTION = new String[] { PhoneLookup.DISPLAY_NAME };
				// Uses the number that updateNumberAndName stored just above, URI-encoded as a
				// path segment.
				final Uri uriPerson = Uri.withAppendedPath(
						PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(partner.number));

				final Cursor cur = resolver.query(uriPerson, CONTACT_PROJECTION,
						null, null, null);
				updateDisplayName(partner, cur);

				cur.close();

			} catch (final Exception e) {
				Log.e(TAG, "failed querying details for " + partner, e);
			}
		}
		final Uri messagesUri = ContentUris.withAppendedId(
				SMSContentProviderHelper.CONTENT_URI_SMS_CONVERSATIONS,
				aConversation.get_id());

		// This query is outside any try, so a failure here reaches the caller.
		Cursor draftCursor = resolver
				.query(messagesUri, null,
						"type = " + DRAFT_MESSAGE_TYPE, null, null);
		updateDraftState(aConversation, draftCursor);
		draftCursor.close();

	}

	public final void queryDetails(ThreadObject aConversation) {

		// multiple conversation partners possible, so loop through them
		for (ConversationPartner partner : aConversation
				.getConversationPartner()) {
			try {

				final Long recipient = partner.id;

				final Uri uri = ContentUris.withAppendedId(
						SMSContentProviderHelper.CONTENT_URI_MMS_SMS_CANONCIAL_ADDRESSES,
						recipient);

				// The partner is passed as the cookie so onQueryComplete knows which object to
				// update.
				startQuery(TOKEN_NUMBER, partner, uri, null, null, null, null);

			} catch (final Exception e) {
				Log.e(TAG, "failed querying details for " + partner, e);
			}

		}

		// check if we have a draft message
		final Uri messagesUri = ContentUris.withAppendedId(
				SMSContentProviderHelper.CONTENT_URI_SMS_CONVERSATIONS,
				aConversation.get_id());
		startQuery(TOKEN_MESSAGES, aConversation, messagesUri, null,
				"type = " + DRAFT_MESSAGE_TYPE, null, null);

	}

	@Override
	protected void onQueryComplete(final int aTokenId,
			final Object aQueryTarget, final Cursor aCursor) {

		super.onQueryComplete(aTokenId, aQueryTarget, aCursor);

		// A null cursor is ignored; otherwise exactly one token branch matches and the cursor is
		// closed here after use.
		if (aCursor != null) {
			// initial number fetch
			if (aTokenId == TOKEN_NUMBER) {
				updateNumberAndName((ConversationPartner) aQueryTarget, aCursor);
				mCallback.notifyDataChanged();
			}
			// retrieve display name
			if (aTokenId == TOKEN_DISPLAY_NAME) {
				updateDisplayName((ConversationPartner) aQueryTarget, aCursor);
				mCallback.notifyDataChanged();
			}

			// check if message is a draft
			if (aTokenId == TOKEN_MESSAGES) {
				updateDraftState((ThreadObject) aQueryTarget, aCursor);
				mCallback.notifyDataChanged();
			}

			aCursor.close();

		}
	}

	private void updateNumberAndName(ConversationPartner aPartner,
			Cursor aCursor) {
		// An empty row gives "Anonym". Otherwise the first column is normalised to E.164. If Phone
		// throws, the raw number is kept; if it yields null, the number becomes "" and the partner
		// is shown as "Anonym" with no name lookup.
		String number = "";
		if (!aCursor.moveToFirst()) {
			aPartner.displayName = "Anonym";
		} else {
			number = aCursor.getString(0);
			// format as E.164 based on number info
			Phone phone;
			try {
				phone = new Phone(number);
				number = phone.getNumberE164();
			} catch (Exception e) {
				// not possible to create phone - keep number as it is
			}
			if (number == null) {
				number = "";
			}

			aPartner.number = number;

			// normally continue with display name
			if (number == null || number.length() == 0) {
				aPartner.displayName = "Anonym";
			} else {
				retrieveDisplayName(aPartner, number);
			}

		}
	}

	/**
	 * Holt den Anzeigenamen aus dem Kontakt-Provider.
	 * 
	 * @param aPartner
	 *            Zu setzender Anzeigename in den Konversationspartner
	 * @param aNumber
	 *            Nummer des Teilnehmers.
	 */
	private void retrieveDisplayName(final ConversationPartner aPartner,
			final String aNumber) {

		final String[] CONTACT_PROJECTION = new String[] { PhoneLookup.DISPLAY_NAME };

		final Uri uriPerson = Uri.withAppendedPath(
				PhoneLookup.CONTENT_FILTER_URI, Uri.encode(aNumber));

		startQuery(TOKEN_DISPLAY_NAME, aPartner, uriPerson,
				CONTACT_PROJECTION, null, null, null);
	}

	private void updateDisplayName(ConversationPartner aPartner, Cursor aCursor) {
		// The name is only overwritten when it is non-empty, so "Anonym" or an earlier name
		// otherwise stays.
		if (aCursor.moveToFirst()) {
			String displayName = aCursor.getString(0);

			if (displayName != null && displayName.length() != 0) {
				aPartner.displayName = displayName;
			}
		}
	}

	private void updateDraftState(ThreadObject aConversation, Cursor aCursor) {
		// Only ever sets the flag to true, so a draft flag already set is never cleared here.
		if (aCursor.getCount() > 0) {
			aConversation.setDraftMessage(true);
		}
	}

}
