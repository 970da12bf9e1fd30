/*
 * Turns a service path and optional query parameters into a request URI, and supplies the
 * clientType value the actions send.
 */
package de.sydevia.mobile.android.smslib.services.sms;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public interface ISmsUrlBuilder {
	public URI buildURL(String servicePath,
			ArrayList<NameValuePair> queryParamList) throws URISyntaxException;

	public String getClientType();
}
