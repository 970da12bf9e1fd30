/*
 * Sends the HTTP request for an application update check and returns the result as an
 * ApplicationUpdateResponse tagged with the PULL action. With makeHeadRequest set, it sends a HEAD
 * request carrying If-Modified-Since, so the server can answer 304 without a body when nothing
 * changed. Otherwise it sends a GET that asks for the JSON update description. In both cases the
 * response object goes to executeHttpRequestWithoutAuthentication, so no credentials are added
 * here.
 */
package de.sydevia.mobile.android.smslib.services.update;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceAction;

import java.util.Date;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.cookie.DateUtils;

public class ActionFetchUpdateInfo extends AbstractServiceAction<ApplicationUpdateAction, ApplicationUpdateResponse> {

	private boolean makeHeadRequest;
	private long lastUpdate;
	private final String uri;

	public ActionFetchUpdateInfo(AbstractService serviceOwner, boolean makeHeadRequest, long lastUpdate, String uri) {
		super(serviceOwner);
		this.makeHeadRequest = makeHeadRequest;
		this.lastUpdate = lastUpdate;
		this.uri = uri;
	}

	@Override
	public ApplicationUpdateAction getActionType() {
		return ApplicationUpdateAction.PULL;
	}

	@Override
	public ApplicationUpdateResponse call() throws Exception {
		if (makeHeadRequest) {
			final ApplicationUpdateResponse r = new ApplicationUpdateResponse(getActionType());
			final HttpHead httpRequest = new HttpHead(uri);
			// lastUpdate is read as milliseconds since the epoch, as new Date(long) expects, and
			// written out in GMT in the HTTP date form that If-Modified-Since uses.
			final String strLastUpdate = DateUtils.formatDate(new Date(lastUpdate), "EEE, dd MMM yyyy HH:mm:ss 'GMT'");
			httpRequest.addHeader("If-Modified-Since", strLastUpdate);

			executeHttpRequestWithoutAuthentication(httpRequest, r);

			return r;
		} else {
			final ApplicationUpdateResponse r = new ApplicationUpdateResponse(getActionType());
			final HttpGet httpRequest = new HttpGet(uri);
			// JSON is requested because ApplicationUpdateResponse cuts the body down to its
			// outermost braces and parses it as one JSON object.
			httpRequest.setHeader("Accept", "application/json");

			executeHttpRequestWithoutAuthentication(httpRequest, r);

			return r;
		}
	}
}
