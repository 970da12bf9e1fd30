/*
 * Interprets the HTTP response for an SMS service action. On failure it reports the server's error
 * code to the statistics API, and on success it does nothing further for any action. getAction
 * maps an action string back to the enum through create.
 */
package de.sydevia.mobile.android.smslib.services.sms;

import de.sydevia.mobile.android.smslib.app.SmsLibApplication;
import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;
import de.sydevia.mobile.android.smslib.services.GMXResponseHandler;

import org.apache.http.HttpResponse;

public class SMSSendServiceResponse extends AbstractServiceResponse<SMSSendService2Action>{

	private static final String TAG = "SMSSendServiceResponse";	
	private static final long serialVersionUID = 1L;

	public SMSSendServiceResponse(SMSSendService2Action action) {
		super(action);
	}
	
	public SMSSendServiceResponse(SMSSendService2Action action, HttpResponse response){
		super(action, response);
	}

	@Override
	protected void onSetResponse() {
		GMXResponseHandler handler = new GMXResponseHandler();
		// The response is parsed before the success check, but its result is used only on the
		// failure branch.
		GMXResponseHandler.Response tmpResp = handler.handleResponseWithoutBody(httpResponse);
		
		if (isSuccess) {
			switch (action) {
			case SEND_SMS: {
				// No special handling
			}
			break;
			default:
				break;
			}
		}
		else {
			sendErrorPix(tmpResp);
		}
	}
	
	private void sendErrorPix(GMXResponseHandler.Response r) {
		int errorCode = r.getGMXErrorCode();
		// An error code of 0 counts as no code, so nothing is reported.
		if (errorCode != 0) {
			SmsLibApplication.context.getStatisticsApi().notifyError(errorCode);
		}
	}
	
	@Override
	protected SMSSendService2Action getAction(String actionString) {
		return SMSSendService2Action.create(actionString);
	}
}
