package de.sydevia.mobile.android.smslib.services.freemessage;

import android.net.Uri;

import app.data.model.FreeMessage;
import app.messaging.notify.AppLogger;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * An Action to modify an existing message entity on the service.
 * This class supports one or several messages per request.
 * 
 * 
 */
public class ConfirmMessageRetrievalAction extends FreeMessageAction {

	private final long messageId;
	private final String ownerPhone;
	private final String deliveryState;
	/**
	 * Only one way of identifying messages is used per instance. messageIds is null in the
	 * single-id form, messageId is 0 in the URI batch form, and call() branches on that null.
	 */
	private final String[] messageIds;

	/**
	 * @param service
	 *            The {@link AbstractService} this operation is bound to
	 * @param ownerPhone
	 *            the phone number to pass in the URI request path as ownerPhone
	 * @param messageId
	 *            the id of the message to be confirmed
	 * @param deliveryState
	 *            The value of the name() method on an enum of
	 *            DeliveryStatus or a member of Message column
	 *            deliveryStatus.
	 */
 	public ConfirmMessageRetrievalAction(AbstractService service, String ownerPhone, long messageId, String deliveryState) {
		super(service);
		this.ownerPhone = ownerPhone;
		this.messageId = messageId;
		this.messageIds = null;
		this.deliveryState = deliveryState;
	}
 	
	/**
	 * @param service
	 *            The {@link AbstractService} this operation is bound to
	 * @param ownerPhone
	 *            the phone number to pass in the URI request path as ownerPhone
	 * @param messageIds 
	 * 			  alternative way of identifying messages and transmitting
	 * 			  data in batches
	 * @param deliveryState
	 *            The value of the name() method on an enum of
	 *            DeliveryStatus or a member of Message column
	 *            deliveryStatus.
	 */
 	public ConfirmMessageRetrievalAction(AbstractService service, String ownerPhone, String[] messageIds, String deliveryState) {
		super(service);
		// An empty URI array is rejected here, so the batch branch of call() always posts at least
		// one xmsURI field.
		if (messageIds.length < 1){
			throw new IllegalArgumentException("At least one message URI is required.");
		}
		this.ownerPhone = ownerPhone;
		this.messageId = 0L;
		this.messageIds = messageIds;
		this.deliveryState = deliveryState;
	}

	@Override
	public FreeMessageCommand getAction() {
		return FreeMessageCommand.CONFIRM_MESSAGE_RETRIEVAL;
	}

	@Override
	public FreemessageServiceResponse call() throws UnsupportedEncodingException {
		// Single form: POST to <service>/<ownerPhone>/<messageId> with deliveryState as the only
		// form field. For id 42 the last path segment is "42".
		if (messageIds == null) { // Use individual message confirmation.
			String messageId = Long.toString(this.messageId);
			FreemessageServiceResponse serviceResponse = new FreemessageServiceResponse(getAction());
			
			// build the URL
			Uri.Builder builder = this.getServiceUrl(ServiceType.FREEMESSAGE_SERVICE).buildUpon();
			// appendEncodedPath inserts the phone as given, without percent-encoding, so it must
			// already be valid in a URL path.
			builder.appendEncodedPath(this.ownerPhone);
	
			// add the other parameters
			builder.appendEncodedPath(messageId);
	
			// POST on the encoded and ready URL
			HttpPost request = new HttpPost(builder.build().toString());
	
			// build the entity
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("deliveryState", this.deliveryState));
			// This constructor is the source of the UnsupportedEncodingException that call()
			// declares.
			request.setEntity(new UrlEncodedFormEntity(pairs));
			
			AppLogger.logVerbose("ActionConfirmMessageRetrieval", "ID=" + messageId + " STATE=" + this.deliveryState);
			
			// execute the request and return its response 
			executeRequest(request, serviceResponse);
			return serviceResponse;
		} else {
			FreemessageServiceResponse serviceResponse = new FreemessageServiceResponse(getAction());
			
			// build the URL
			Uri.Builder builder = this.getServiceUrl(ServiceType.FREEMESSAGE_SERVICE).buildUpon();
			builder.appendEncodedPath(this.ownerPhone);
	
			// add the other parameters
			builder.appendEncodedPath("MessageConfirmation");
	
			// POST on the encoded and ready URL
			HttpPost request = new HttpPost(builder.build().toString());
	
			// build the entity
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("deliveryState", this.deliveryState));
			for (String messageURI : this.messageIds) {
				pairs.add(new BasicNameValuePair(FreeMessage.JsonKey.xmsURI.name(), messageURI));
			}
			
			AppLogger.logVerbose("ActionConfirmMessageRetrieval", "batch: STATE=" + this.deliveryState + " URIs=" + Arrays.toString(this.messageIds));
			
			request.setEntity(new UrlEncodedFormEntity(pairs));
	
			// execute the request and return its response 
			executeRequest(request, serviceResponse);
			return serviceResponse;
		}
	}

}
