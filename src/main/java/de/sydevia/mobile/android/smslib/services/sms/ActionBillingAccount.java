/*
 * Queries the SmsAccountCapabilities service with an authenticated GET and returns a response
 * tagged BILLINGACCOUNT. call creates the response first, builds the URI with no query parameters,
 * and adds Accept, Basic authorization and caller IP headers. It then hands request and response
 * to the inherited executeHttpRequest before returning that same response object.
 */
package de.sydevia.mobile.android.smslib.services.sms;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AuthenticationException;
import de.sydevia.mobile.android.smslib.util.Base64;
import de.sydevia.mobile.android.smslib.util.RequestUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParamBean;

public class ActionBillingAccount extends AbstractSmsAction {

	private static final String TAG = ActionBillingAccount.class
			.getSimpleName();

	private final String userMail;

	private final String userPassword;

	private ISmsUrlBuilder urlBuilder = null;

	public ActionBillingAccount(AbstractService owner,
			ISmsUrlBuilder urlBuilder, String userMail, String userPassword) {
		super(owner);
		this.userMail = userMail;
		this.userPassword = userPassword;
		this.urlBuilder = urlBuilder;
	}

	@Override
	public SMSSendService2Action getActionType() {
		return SMSSendService2Action.BILLINGACCOUNT;
	}

	@Override
	public SMSSendServiceResponse call() throws AuthenticationException,
			Exception {

		SMSSendServiceResponse response = new SMSSendServiceResponse(
				getActionType());

		// Passes null rather than a list, so the builder has to accept a missing parameter list.
		URI uri = urlBuilder.buildURL("SmsAccountCapabilities", null);

		HttpGet req = new HttpGet(uri);

		req.addHeader("Accept", "application/x-www-form-urlencoded");

		String basicAuth = userMail + ":" + userPassword;

		req.addHeader("Authorization",
				"Basic " + Base64.encodeBytes(basicAuth.getBytes()));

		req.addHeader("X-UI-CALLER-IP", RequestUtils.getLocalIpAddress());

		HttpParams params = new BasicHttpParams();
		new HttpProtocolParamBean(params).setUseExpectContinue(false);
		
		executeHttpRequest(req, response);

		return response;

	}

}
