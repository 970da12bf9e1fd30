package de.sydevia.mobile.android.smslib.services.freemessage;

import android.net.Uri;

import app.data.model.BaseModel;
import app.data.model.FreeMessage;
import app.messaging.notify.AppLogger;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceType;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;

/**
 * An Action to create a new message entity on the service.
 * 
 */
public class CreateMessageAction extends FreeMessageAction {
	
	private final BaseModel message;

	/**
	 * @param service
	 *            The {@link AbstractService} this operation is bound to
	 * @param message
	 *            the message data to be stored
	 */
	public CreateMessageAction(AbstractService service, BaseModel message) {
		super(service);
		this.message = message;
	}
	
	/**
	 * Only FreeMessage instances are attached and handed to the create-response handler. Other
	 * BaseModel types leave the response without a current message.
	 */
	private void attachMessage(FreemessageServiceResponse response) {
		if (this.message instanceof FreeMessage) {
			response.sendUpdate(getServiceOwner(), (FreeMessage) this.message);
		}
	}
	
	/**
	 * The message is attached on success and on failure alike, so the create-response handler can
	 * always read the message it belongs to.
	 */
	@Override
	protected void onSuccess(FreemessageServiceResponse response) {
		super.onSuccess(response);
		attachMessage(response);
	}

	@Override
	public FreeMessageCommand getAction() {
		return FreeMessageCommand.CREATE_MESSAGE;
	}
	
	@Override
	protected void onFailure(FreemessageServiceResponse serviceResponse) {
		super.onFailure(serviceResponse);
		attachMessage(serviceResponse);
	}

	@Override
	public FreemessageServiceResponse call() throws UnsupportedEncodingException {
		FreemessageServiceResponse serviceResponse = new FreemessageServiceResponse(getAction());
		
		try {
			// build the URL
			Uri.Builder builder = this.getServiceUrl(ServiceType.SMS_SUBMISSION_SERVICE).buildUpon();
			builder.appendEncodedPath("rest/xms/1.0/XmsSubmission");
			
			// Only a timestamp in the future adds sendDate. A timestamp at or before the current
			// time omits the parameter.
			if (message.getTimestamp() > System.currentTimeMillis()) {
				builder.appendQueryParameter("sendDate", Long.toString(message.getTimestamp()));
			}
			
			// POST on the encoded and ready URL
			HttpPost request = new HttpPost(builder.build().toString());
			
			request.setHeader("Accept", "application/json");
			// The body is the message's JSON, encoded as UTF-8.
			StringEntity stringEntity = new StringEntity(message.toJson().toString(), "UTF-8");
			request.setEntity(stringEntity);
			request.setHeader("Content-Type", "application/vnd.ui.trinity.xmsmessage+json");
			
			// execute the request and return its response 
			executeRequest(request, serviceResponse);
		} catch (JSONException e) {
			// A serialisation error is only logged. The response is returned without any request
			// having been executed.
			AppLogger.logInfoWithError("ActionCreateMessage", e);
		}
		
		return serviceResponse;
	}

}
