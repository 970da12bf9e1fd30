package de.sydevia.mobile.android.smslib.services.freemessage;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.sms.ui.AppConstants;
import app.data.model.DeliveryStatus;
import app.data.model.FreeMessage;
import app.messaging.notify.AppLogger;
import app.messaging.notify.NumberUtil;

import de.sydevia.mobile.android.smslib.services.AbstractService;

import java.util.ArrayList;

/**
 * The {@link FreeMessageService} provides a generic way of communicating with
 * the remote FreeMessage (FreeSMS) web service.
 */
@Deprecated
public class FreeMessageService extends AbstractService<FreeMessageCommand, FreemessageServiceResponse> {
	
	/**
	 * Identifier for the offset supplied with a 'fetch new messages' request.
	 */
	public static String EXTRA_PAGING_OFFSET;
	
	/**
	 * Identifier for the amount supplied with a 'fetch new messages' request.
	 */
	public static String EXTRA_PAGING_AMOUNT;
	
	/**
	 * Identifier for the flag supplied with a 'fetch new messages' request,
	 * whether or not to include new messages in the current paging.
	 */
	public static String EXTRA_PAGING_BOOLEAN;

	/**
	 * The request type to get a new Message from the service.
	 * 
	 */
	public static String ACTION_FETCH_MESSAGE;

	/**
	 * Identifier for the request type to confirm message retrieval.
	 * 
	 */
	public static String ACTION_CONFIRM_MESSAGE_RETRIEVAL;

	/**
	 * Identifier for the request type to create a new Message.
	 * 
	 */
	public static String ACTION_CREATE_MESSAGE;

	/**
	 * Identifier for the request type to fetch new messages.
	 * 
	 */
	public static String ACTION_FETCH_NEW_MESSAGES;
	
	/**
	 * Extra to associate with requests to identify one or several target messages.
	 * This extra is to be associated with an array of long.
	 */
	public static String EXTRA_MESSAGE_IDS;
	
	/**
	 * Extra to associate with requests to identify one or several target messages.
	 * This extra is to be associated with an array of URIs identifying messages on
	 * the service.
	 */
	public static String EXTRA_MESSAGE_URIS;
	
	/**
	 * Broadcast to be raised if new messages were fetched.
	 */
	public static String BROADCAST_NEW_MESSAGES_FETCHED;
	
	/**
	 * Extra to associate with requests for transmitting {@link FreeMessage} instances.
	 */
	public static String EXTRA_MESSAGE_DATA;
	
	/**
	 * Extra to associate with broadcasts and requests indicating incoming or outgoing delivery states.
	 * This data is to be associated with the name() of a {@link DeliveryStatus}.
	 */
	public static String EXTRA_DELIVERY_STATE;
	
	{
		// The static keys stay null until initKeys runs. Calling it here makes each new service
		// instance refresh them from the current AppConstants prefixes.
		initKeys();
	}
	
	/**
	 * Validate an owner phone number supplied with a request.
	 * 
	 * @param ownerPhone the owner phone number to be validated.
	 */
	private void validateOwnerPhone(String ownerPhone) {
		// Both null and the empty string are rejected, so a request without a usable owner phone
		// fails before any action is built.
		if (TextUtils.isEmpty(ownerPhone)) {
			throw new NullPointerException("EXTRA_OWNER_PHONE_NUMBER is empty");
		}
	}

	/**
	 * Init constants from others. This method is called when the service is constructed.
	 * If you change parameter constants call this method to apply all constants.
	 */
	public static void initKeys() {
		// Action names come from FreeMessageCommand.toString(), which includes the current action
		// prefix. Senders and fromActionName must therefore see the same prefix to match.
		ACTION_FETCH_MESSAGE = FreeMessageCommand.FETCH_MESSAGE.toString();
		ACTION_CONFIRM_MESSAGE_RETRIEVAL = FreeMessageCommand.CONFIRM_MESSAGE_RETRIEVAL.toString();
		ACTION_CREATE_MESSAGE = FreeMessageCommand.CREATE_MESSAGE.toString();
		ACTION_FETCH_NEW_MESSAGES = FreeMessageCommand.FETCH_NEW_MESSAGES.toString();

		AppConstants constants = AppConstants.getInstance();

		// Extra keys share the AppConstants extra prefix. If senders use a different prefix, the
		// getInt, getString and getLongArray lookups below return their defaults or null.
		EXTRA_MESSAGE_IDS = constants.getExtraPrefix() + "MESSAGE_IDS";
		EXTRA_MESSAGE_DATA = constants.getExtraPrefix() + "MESSAGE_DATA";
		EXTRA_DELIVERY_STATE = constants.getExtraPrefix() + "DELIVERY_STATE";
		EXTRA_PAGING_OFFSET = constants.getExtraPrefix() + "EXTRA_PAGING_OFFSET";
		EXTRA_PAGING_AMOUNT = constants.getExtraPrefix() + "EXTRA_PAGING_AMOUNT";
		EXTRA_PAGING_BOOLEAN = constants.getExtraPrefix() + "EXTRA_PAGING_BOOLEAN";
		EXTRA_MESSAGE_URIS = constants.getExtraPrefix() + "MESSAGE_URIS";
		BROADCAST_NEW_MESSAGES_FETCHED = constants.actionOf("BROADCAST_NEW_MESSAGES_FETCHED");		
	}
	
	@Override
	protected void processIntent(Intent intent) {
		AppLogger.logVerbose("FreeMessageService", intent.toString());
		
		FreeMessageCommand command = FreeMessageCommand.fromActionName(intent.getAction());
		Bundle extras = intent.getExtras();
		ArrayList<FreeMessageAction> actions = new ArrayList<FreeMessageAction>();
		
		AppLogger.logVerbose("FreeMessageService", "command " + ((command != null) ? command.toString() : "<null action>"));
		
		if (command == null) {
			return;
		}
		
		switch(command) {
			case FETCH_MESSAGE: {
				long[] messageIds = extras.getLongArray(EXTRA_MESSAGE_IDS);
				String ownerPhone = NumberUtil.formatNational(extras.getString(AbstractService.ownerPhoneNumberExtra));
				
				// validate input
				validateOwnerPhone(ownerPhone);
				
				// Only the first id of the array is fetched; any further ids are ignored.
				actions.add(new FetchMessageAction(this, ownerPhone, messageIds[0]));
				break;
			}
			
			case CREATE_MESSAGE: {
				FreeMessage data = ((FreeMessage) extras.getParcelable(EXTRA_MESSAGE_DATA));
				actions.add(new CreateMessageAction(this, data));
				break;
			}
			
			case FETCH_NEW_MESSAGES: {
				String ownerPhone = NumberUtil.formatNational(extras.getString(AbstractService.ownerPhoneNumberExtra));
						
				// validate input
				validateOwnerPhone(ownerPhone);
				
				// These defaults apply when the extras are absent: offset 0, amount 50 and new
				// messages included.
				int offset = extras.getInt(EXTRA_PAGING_OFFSET, 0);
				int amount = extras.getInt(EXTRA_PAGING_AMOUNT, 50);
				boolean includeNew = extras.getBoolean(EXTRA_PAGING_BOOLEAN, true);
				actions.add(new FetchNewMessagesAction(this, ownerPhone, offset, amount, includeNew));
				break;
			}
			
			case CONFIRM_MESSAGE_RETRIEVAL: {
				String ownerPhone = NumberUtil.formatNational(extras.getString(AbstractService.ownerPhoneNumberExtra));
						
				// validate input
				validateOwnerPhone(ownerPhone);
				
				String deliveryState = extras.getString(EXTRA_DELIVERY_STATE);
				
				// validate input
				if (DeliveryStatus.fromName(deliveryState) == null) {
					throw new IllegalArgumentException("The supplied value for EXTRA_DELIVERY_STATE is not an available Enum type in DeliveryStateType.");
				} else if (extras.containsKey(EXTRA_MESSAGE_IDS)){
					// Ids take precedence when both id and URI extras are present. Each id becomes
					// its own single-message request.
					long[] messageIds = extras.getLongArray(EXTRA_MESSAGE_IDS);
					for (int i = 0; i < messageIds.length; i++) {
						// One request per message
						actions.add(new ConfirmMessageRetrievalAction(this, ownerPhone, messageIds[i], deliveryState));
					}
					break;
				} else if (extras.containsKey(EXTRA_MESSAGE_URIS)) {
					// All URIs go out together as one batch request. An empty array is rejected by
					// the action's constructor.
					String[] messageIds = extras.getStringArray(EXTRA_MESSAGE_URIS);
					actions.add(new ConfirmMessageRetrievalAction(this, ownerPhone, messageIds, deliveryState));
					break;
				} else {
					throw new IllegalArgumentException("Either of EXTRA_MESSAGE_IDS or EXTRA_MESSAGE_IDS is required.");
				}
			}
		}
		
		// This runs only if validation passed. An exception above means no action of this intent
		// is executed.
		executeActions(actions);
		AppLogger.logVerbose("FreeMessageService", "finished");
	}
	
}
