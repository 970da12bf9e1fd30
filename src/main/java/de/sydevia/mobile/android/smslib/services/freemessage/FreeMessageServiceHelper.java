package de.sydevia.mobile.android.smslib.services.freemessage;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import app.sms.ui.AppConstants;
import app.sms.ui.ComponentType;
import app.data.model.DeliveryStatus;
import app.data.model.FreeMessage;
import app.data.model.Contact;
import app.data.model.Xms;
import app.messaging.notify.AppLogger;
import app.messaging.notify.ImmutableEntry;

import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.provider.registration.RegistrationProvider;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceActionRegistry;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceErrors;
import de.sydevia.mobile.android.smslib.services.freemessage2.ConnectivityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class for performing FreeSMS service requests.
 * 
 */
public final class FreeMessageServiceHelper {

	public static void fetchNewMessages2(Context ctx, SharedPreferences preferences) {
		AppLogger.logVerbose("FreeMessageServiceHelper", "fetchNewMessages()");
		boolean hasNetwork = ConnectivityUtil.isOnline(ctx);
		
		// The fetch starts when online, and from a non-Activity context it starts even while
		// offline.
		if (hasNetwork || !(ctx instanceof Activity)) {
			Intent fetchIntent = buildFetchIntent(ctx, preferences);
			
			// null means the user is not registered, i.e. freemessage_mode is off or ownerPhone is
			// empty; nothing is started.
			if (fetchIntent != null) {
				ctx.startService(fetchIntent);
			}
		}
	}
	
	/**
	 * Initiate a fetch from the FreemessageService. This request can
	 * be associated with a Messenger instance.
	 * 
	 * @param ctx
	 * @param preferences
	 * @param messenger
	 */
	public static void fetchNewMessagesWithCallback(Context ctx, SharedPreferences preferences, Messenger messenger, int amount, int offset, boolean includeNew) {
		boolean hasNetwork = ConnectivityUtil.isOnline(ctx);
		
		if (hasNetwork || !(ctx instanceof Activity)) {
			Intent fetchIntent = buildFetchIntent(ctx, preferences);
			
			if (fetchIntent != null) {
				// build Extra:
				fetchIntent.putExtra(FreeMessageService.EXTRA_PAGING_AMOUNT, amount);
				fetchIntent.putExtra(FreeMessageService.EXTRA_PAGING_OFFSET, offset);
				fetchIntent.putExtra(FreeMessageService.EXTRA_PAGING_BOOLEAN, includeNew);
				fetchIntent.putExtra(AbstractService.messengerExtra, messenger);
				fetchIntent.putExtra(AbstractService.responseExtra, false);
				ctx.startService(fetchIntent);		
			}
		} else {
			// Offline from an Activity, the messenger receives what = 257 instead of a fetch. A
			// RemoteException is swallowed, so that signal is simply lost.
			Message m = Message.obtain();
			// tells the caller that the network operation could not be started
			m.what = 257;
			
			try {
				messenger.send(m);
			} catch (RemoteException e) {
				// Do nothing
			}
		}
	}
	
	public static void createNewMessage2(Context ctx, FreeMessage data) {
		AppLogger.logVerbose("FreeMessageServiceHelper", "createNewMessage()");
		storeNewMessage(ctx, data, true);
	}

	/**
	 * The order of steps matters. The thread id is set first so the inserted row carries it. The
	 * insert then supplies data.id, which the link insert and sendMessage rely on.
	 */
	private static void storeNewMessage(Context ctx, FreeMessage data, boolean send) {
		ContentResolver resolver = ctx.getContentResolver();
		// update the thread id
		data.updateThreadId();
		
		// insert the message and register it
		Uri uri = resolver.insert(FreeMessageProvider.messagesUri, data.toContentValues());
		// The provider's returned URI ends in the new row id.
		data.receivedTime = Long.valueOf(uri.getLastPathSegment());
		
		if (data.hasLinks()) {
			resolver.bulkInsert(FreeMessageProvider.smsMappingUri, data.linkValues());
		}
		
		if (send) {
			sendMessage(ctx, data);
		}
	}
	
	public static void handleCreateResponse(Context ctx, FreemessageServiceResponse response) {
		AppLogger.logVerbose("FreeMessageServiceHelper", "createNewMessage() response=" + response);
		
		ContentResolver resolver = ctx.getContentResolver();
		Uri uri;
		FreeMessage data = response.getCurrentMessage();
		
		if (response.isSuccess()) {
			// mark as sent
			data.contact = Contact.SENT;
			// insert state of original message
			for (FreeMessage status : response.getMessages()) {
				for (Xms x : status.xmsList) {
					uri = ContentUris.withAppendedId(FreeMessageProvider.statesUri, data.receivedTime);
					resolver.insert(uri, x.toContentValues());
				}
			}
		} else if (response.getError() == ServiceErrors.multipleStatusCodes) {
			// Partial failure: the received states are stored first, then one ERROR state for each
			// submission error, keyed by the error's key. The message becomes FAILED only when
			// errors outnumber transmissions. For example, 2 received and 3 errors fails, while 2
			// and 2 leaves the state unchanged.
			int errorCount = 0;
			int transmissionCount = 0;
			
			// first, always attempt to insert received states
			for (FreeMessage status : response.getMessages()) {
				for (Xms x : status.xmsList) {
					uri = ContentUris.withAppendedId(FreeMessageProvider.statesUri, data.receivedTime);
					resolver.insert(uri, x.toContentValues());
				}
				transmissionCount++;
			}

			// insert missing states from errors
			for (ImmutableEntry<String, ServiceError> error : response.getSubmissionErrors()) {
				Xms state = new Xms(data.getFirstXms().uri, error.getKey(), DeliveryStatus.ERROR, Long.valueOf(data.receivedTime));
				uri = ContentUris.withAppendedId(FreeMessageProvider.statesUri, data.receivedTime);
				resolver.insert(uri, state.toContentValues());
				errorCount++;
			}
			
			// still fail conditional
			if (errorCount > transmissionCount) {
				data.contact = Contact.FAILED;
			}
		} else {
			// sending failed, mark as such to have user interaction
			data.contact = Contact.FAILED;
		}
		
		// This persists whichever state was set above, under the id assigned in storeNewMessage.
		uri = ContentUris.withAppendedId(FreeMessageProvider.messagesUri, data.receivedTime);
		resolver.update(uri, data.toContentValues(), null, null);
	}
	
	private static Intent buildFetchIntent(Context ctx, SharedPreferences preferences) {
		String ownerPhone = preferences.getString("ownerPhone", "");
		// Registered means freemessage_mode is on and ownerPhone is non-empty.
		boolean isRegistered = preferences.getBoolean("freemessage_mode", false) && !TextUtils.isEmpty(ownerPhone);
		
		if (isRegistered) {
			Intent fetchIntent = new Intent(FreeMessageService.ACTION_FETCH_NEW_MESSAGES);
			ServiceActionRegistry.resolveIntentClass(ctx, fetchIntent);
			
			fetchIntent.putExtra(AbstractService.ownerPhoneNumberExtra, ownerPhone);
			return fetchIntent;
		} else if (AppConstants.getInstance().isDebug()) {
			AppLogger.logVerbose("FreeMessageServiceHelper", "Nicht für Freemessage registriert.");
		}
		
		return null;
	}

	public static void storeMessage(Context ctx, FreeMessage msg) {
		storeNewMessage(ctx, msg, false);
	}

	/**
	 * Handles the result of a FetchNewMessages service request.
	 * 
	 * This method should only be called in response to a new messages fetch
	 * operation started by {@link #fetchNewMessages2(Context, SharedPreferences)}.
	 * 
	 * @param ctx
	 *            The current application context
	 * @param response
	 *            a response to a ACTION_FETCH_NEW_MESSAGES request
	 */
	public static void handleFetchResponse(Context ctx, FreemessageServiceResponse response) {
		AppLogger.logVerbose("FreeMessageServiceHelper", "fetchNewMessages response=" + response);
		
		ContentResolver resolver = ctx.getContentResolver();
		SharedPreferences preferences = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		Intent broadcast = new Intent(FreeMessageService.BROADCAST_NEW_MESSAGES_FETCHED);
		String permission = AppConstants.getInstance().getComponentAction(ComponentType.BROADCAST);
		boolean registerNumbers = AppConstants.getInstance().isLegacyMode();
		
		List<FreeMessage> messages = response.getMessages();
		ArrayList<String> messageUris;
		
		// insert the retrieved messages via base provider
		messageUris = new ArrayList<String>(messages.size());
		for (int i = 0; i < messages.size(); i++) {
			FreeMessage msg = messages.get(i);
			// An existing state row for the message's xms URI supplies the thread id, so a message
			// already known locally joins that thread.
			Uri uri = Uri.withAppendedPath(FreeMessageProvider.statesUri, msg.getFirstXms().uri);
			Cursor c = resolver.query(uri, null, null, null, null);
			
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						msg.threadId = c.getLong(c.getColumnIndex("thread_id"));
					}
				} finally {
					c.close();
				}
			}
			
			// A failed insert is logged and skipped. Only messages that were inserted get
			// broadcast and confirmed.
			try {
				Uri messageUri = resolver.insert(FreeMessageProvider.messagesUri, msg.toContentValues());
				long id = Long.parseLong(messageUri.getLastPathSegment());
				resolver.insert(ContentUris.withAppendedId(FreeMessageProvider.statesUri, id), msg.getFirstXms().toContentValues());
				messageUris.add(msg.getFirstXms().uri);
				// send broadcast update
			    broadcast.putExtra("_id", id);
			    broadcast.putExtra("thread_id", msg.threadId);
			    broadcast.putExtra("uri", msg.getFirstXms().uri);
			    broadcast.putExtra("sender", msg.getDescription());
			    // Receivers must hold the permission named by the BROADCAST component action.
			    ctx.sendBroadcast(broadcast, permission);
			} catch (Exception e) {
				AppLogger.logInfoWithError("FreeMessageServiceHelper", e);
			}
			
			// This runs even when the insert above failed.
			if (registerNumbers) {
				// register the incoming number, if it doesn't exist
				RegistrationProvider.registerIfAbsent(resolver, msg.getDescription());
			}
		}
		
		String ownerPhone = preferences.getString("ownerPhone", "");
		// use a second request to acknowledge retrieval
		if (messageUris.size() > 0) {
			String[] ids = messageUris.toArray(new String[messageUris.size()]);
			Intent conf = new Intent(FreeMessageService.ACTION_CONFIRM_MESSAGE_RETRIEVAL);
			ServiceActionRegistry.resolveIntentClass(ctx, conf);
			conf.putExtra(AbstractService.ownerPhoneNumberExtra, ownerPhone);
			conf.putExtra(FreeMessageService.EXTRA_MESSAGE_URIS, ids);
			conf.putExtra(FreeMessageService.EXTRA_DELIVERY_STATE, DeliveryStatus.RETRIEVED.name());
			ctx.startService(conf);
		}

		// update the message states
		List<Xms> messageStates = response.getMessageStates();
		// The list is reused for state URIs. Only states whose update did not throw are confirmed,
		// with DELIVERY_STATE_RETRIEVED.
		messageUris = new ArrayList<String>(messageStates.size());
		for (Xms state : messageStates) {
			try {
				// update raw via propagating the URI
				Uri uri = Uri.withAppendedPath(FreeMessageProvider.statesUri, state.uri);
				resolver.update(uri, state.toContentValues(), null, null);
				messageUris.add(state.uri);
			} catch (Exception e) {
				AppLogger.logInfoWithError("FreeMessageServiceHelper", e);
			}
		}
		
		// use a second request to acknowledge retrieval for all delivered messages
		if (messageUris.size() > 0) {
			String[] ids = messageUris.toArray(new String[messageUris.size()]);
			Intent conf = new Intent(FreeMessageService.ACTION_CONFIRM_MESSAGE_RETRIEVAL);
			ServiceActionRegistry.resolveIntentClass(ctx, conf);
			conf.putExtra(AbstractService.ownerPhoneNumberExtra, ownerPhone);
			conf.putExtra(FreeMessageService.EXTRA_MESSAGE_URIS, ids);
			conf.putExtra(FreeMessageService.EXTRA_DELIVERY_STATE, DeliveryStatus.DELIVERY_STATE_RETRIEVED.name());
			ctx.startService(conf);
		}
		
		if (response.hasNewMessages()) {
			// Remaining count = the larger of total messages and new states, minus the page limit.
			// Total 120, 30 new states and limit 50 give 70. The follow-up intent sets only the
			// amount, so the service defaults its offset to 0.
			int extra = Math.max(response.getTotalMessageCount(), response.getNewStatesCount()) - response.getLimit();
			
			if (Math.max(extra, 0) > 0) {
				AppLogger.logVerbose("FreeMessageServiceHelper", "there is more to fetch: " + extra);

				// fire a next intent and send it to the service
				Intent fetch = new Intent(FreeMessageService.ACTION_FETCH_NEW_MESSAGES);
				ServiceActionRegistry.resolveIntentClass(ctx, fetch);
				fetch.putExtra(AbstractService.ownerPhoneNumberExtra, ownerPhone);
				fetch.putExtra(FreeMessageService.EXTRA_PAGING_AMOUNT, extra);
				ctx.startService(fetch);
			}
		}
	}

	/**
	 * Initiate a create operation for a FreeMessage.
	 * 
	 * @param ctx
	 *            The context the operation should be started in.
	 * @param data
	 *            A FreeMessage instance that wraps the data to be sent.
	 */
	public static void sendMessage(Context ctx, FreeMessage data) {
		//mark as sending
		data.contact = Contact.SENDING;
		// The row is stored as SENDING before the service is started, and data.id must already be
		// set for this update.
		Uri uri = ContentUris.withAppendedId(FreeMessageProvider.messagesUri, data.receivedTime);
		ctx.getContentResolver().update(uri, data.toContentValues(), null, null);
		
		// send the message
		Intent createMessage = new Intent(FreeMessageService.ACTION_CREATE_MESSAGE);
		ServiceActionRegistry.resolveIntentClass(ctx, createMessage);
		// The service reads this parcelable back from EXTRA_MESSAGE_DATA.
		createMessage.putExtra(FreeMessageService.EXTRA_MESSAGE_DATA, data);
		ctx.startService(createMessage);
	}
	
}
