package de.sydevia.mobile.android.smslib.services.freemessage;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.model.AbstractMessage;
import de.sydevia.mobile.android.smslib.model.FreeMessage;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;
import de.sydevia.mobile.android.smslib.util.Log;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;

/**
 * Sends a FreeMessage or an SmsMessage.
 * 
 * 
 */
public class ActionCreateMessage extends AbstractFreemessageServiceAction {
	// CONSTANTS

	private static final String TAG = "ActionCreateMessage";

	// DATA

	private final AbstractMessage message;

	// CONSTRUCTION

	/**
	 * Constructor
	 * 
	 * 
	 * @param message
	 *            {@link AbstractMessage} to send
	 */
	public ActionCreateMessage(final AbstractService owner,
			final AbstractMessage message) {
		super(owner);
		this.message = message;
	}

	// METHODS

	@Override
	public FreeMessageServiceAction getActionType() {
		return FreeMessageServiceAction.CREATE_MESSAGE;
	}

	@Override
	public FreemessageServiceResponse call() throws Exception {
		FreemessageServiceResponse response = new FreemessageServiceResponse(
				this.getActionType());
		// A JSONException from toJson() is only logged. The response is then returned without any
		// request being executed.
		try {
			// This path lives under the SMS submission service, not the freemessage service used
			// by the other actions.
			Uri.Builder uriBuilder = this.getBaseUri(ServiceName.SMS_SUBMISSION_SERVICE).buildUpon();
			uriBuilder.appendEncodedPath("rest/xms/1.0/XmsSubmission");
			// sendDate is added only for future timestamps. A past or zero timestamp leaves it
			// out.
			if (this.message.getSendTimestamp() > System.currentTimeMillis())
				uriBuilder.appendQueryParameter(
						"sendDate",
						Long.toString(this.message.getSendTimestamp()));
			HttpPost req = new HttpPost(uriBuilder.build().toString());
			// setup headers
			req.setHeader("Accept", "application/json");
			
			StringEntity entity = new StringEntity(this.message.toJson().toString(),"UTF-8");
			
			req.setEntity(entity); // pass the raw request body
			req.setHeader("Content-Type",
					"application/vnd.ui.trinity.xmsmessage+json");
			// execute request
			this.executeHttpRequest(req, response);
		} catch (JSONException e) {
			Log.w(TAG, e);
		}
		return response;
	}

	// CALLBACK

	/**
	 * Passes this message to the response to proceed sending it, if the
	 * message is a {@link FreeMessage}.
	 */
	private void proceedSendingMessage(FreemessageServiceResponse response) {
		// Only a FreeMessage is handed on. Other message types are finished once the HTTP request
		// completes.
		if (this.message instanceof FreeMessage) {
			response.proceedSending(this.getServiceOwner(), (FreeMessage) this.message);
		}
	}

	@Override
	protected void onSuccessfullRequest(FreemessageServiceResponse response) {
		super.onSuccessfullRequest(response);
		// trigger send for free messages
		this.proceedSendingMessage(response);
	}

	/**
	 * A FreeMessage is handed on after a failed request too, so it proceeds whether or not the
	 * submission succeeded.
	 */
	@Override
	protected void onExceptionalRequest(FreemessageServiceResponse response) {
		super.onExceptionalRequest(response);
		// trigger send for free messages
		this.proceedSendingMessage(response);
	}
}
