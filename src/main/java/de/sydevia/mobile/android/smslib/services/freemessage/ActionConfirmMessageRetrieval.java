package de.sydevia.mobile.android.smslib.services.freemessage;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.model.FreeMessage;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;
import de.sydevia.mobile.android.smslib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Confirms the retrieval of a message. Can be used for single message or
 * batches by passing URI parts instead of IDs.
 * 
 */
public class ActionConfirmMessageRetrieval extends
		AbstractFreemessageServiceAction {
	// CONSTANTS

	private static final String TAG = "ActionConfirmMessageRetrieval";

	// DATA

	private final String ownerPhone;

	private final long messageId;

	/**
	 * A non-null value selects the batch request in call(). The single-message constructor leaves
	 * it null.
	 */
	private final String[] messageURIs;

	private final String state;

	// CONSTRUCTION

	/**
	 * Constructor
	 * 
	 * @param ownerPhone
	 *            massage owner phone number
	 * @param messageID
	 *            ID of message to confirm
	 * @param state
	 *            message state
	 */
	public ActionConfirmMessageRetrieval(final AbstractService owner,
			final String ownerPhone, final long messageID, final String state) {
		super(owner);
		this.ownerPhone = ownerPhone;
		this.messageId = messageID;
		this.messageURIs = null;
		this.state = state;
	}

	/**
	 * Constructor allowing to request confirmation of a batch of messages
	 * 
	 * @param owner
	 * @param ownerPhone
	 * @param messageURIs
	 * @param state
	 */
	public ActionConfirmMessageRetrieval(final AbstractService owner,
			final String ownerPhone, final String[] messageURIs,
			final String state) {
		super(owner);
		// Rejects an empty batch up front. A null array fails here with a NullPointerException.
		if (messageURIs.length < 1) {
			throw new IllegalArgumentException(
					"At least one message URI is required.");
		}
		this.ownerPhone = ownerPhone;
		// Not used in batch mode; 0 only fills the final field.
		this.messageId = 0;
		this.messageURIs = messageURIs;
		this.state = state;
	}

	// METHODS

	@Override
	public FreeMessageServiceAction getActionType() {
		return FreeMessageServiceAction.CONFIRM_MESSAGE_RETRIEVAL;
	}

	@Override
	public FreemessageServiceResponse call() throws Exception {
		if (this.messageURIs != null) {
			// batch request
			FreemessageServiceResponse response = new FreemessageServiceResponse(
					this.getActionType());
			Uri.Builder uri = this.getBaseUri(ServiceName.FREEMESSAGE_SERVICE).buildUpon();
			// appendEncodedPath does not escape, so ownerPhone must already be URL-safe.
			uri.appendEncodedPath(this.ownerPhone);
			uri.appendEncodedPath("MessageConfirmation");
			HttpPost req = new HttpPost(uri.build().toString());
			// collect post parameters
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			// The state is sent once, followed by one xmsURI field per message, so every message
			// in the batch gets the same state.
			postParams.add(new BasicNameValuePair("deliveryState", state));
			for (String msgUri : this.messageURIs) {
				postParams.add(new BasicNameValuePair(
						FreeMessage.Node.xmsURI.name(), msgUri));
			}
			// execute request
			Log.d(TAG, "batch: STATE=" + this.state + " URIs="+Arrays.toString(messageURIs));
			// No charset is given, so the entity uses HttpClient's default ISO-8859-1 rather than
			// the UTF-8 used by the blacklist actions.
			req.setEntity(new UrlEncodedFormEntity(postParams));
			this.executeHttpRequest(req, response);
			return response;
		} else {
			// single message request
			String msgIdStr = Long.toString(this.messageId);
			FreemessageServiceResponse response = new FreemessageServiceResponse(
					this.getActionType());
			Uri.Builder uri = this.getBaseUri(ServiceName.FREEMESSAGE_SERVICE).buildUpon();
			uri.appendEncodedPath(this.ownerPhone);
			// Example: message ID 42 gives <base>/<ownerPhone>/42.
			uri.appendEncodedPath(msgIdStr);
			HttpPost req = new HttpPost(uri.build().toString());
			// collect post parameters
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("deliveryState", this.state));
			req.setEntity(new UrlEncodedFormEntity(postParams));
			Log.d(TAG, "ID="+msgIdStr+" STATE="+this.state);
			// execute request
			this.executeHttpRequest(req, response);
			return response;
		}
	}
}
