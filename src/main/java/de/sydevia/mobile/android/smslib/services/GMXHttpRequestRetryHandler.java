/*
 * Decides whether the HTTP client resends a request after an IOException. Once executionCount
 * reaches 3, nothing is retried. Below that, a missing response is always retried and an SSL
 * handshake failure never is. Any other failure is retried only when the request in the
 * 'http.request' context attribute carries no entity, which includes the case where that attribute
 * is absent.
 */
package de.sydevia.mobile.android.smslib.services;

import android.util.Log;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

public class GMXHttpRequestRetryHandler implements HttpRequestRetryHandler {
	private static final String TAG = "GMXHttpRequestRetryHandler";

	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		if (executionCount >= 3) {
			return false;
		}

		if (exception instanceof NoHttpResponseException) {
			Log.w(TAG, "#" + executionCount + " NoHttpResponseException " + exception.getMessage());
			return true;
		}

		if (exception instanceof SSLHandshakeException) {
			return false;
		}

		HttpRequest request = (HttpRequest) context.getAttribute("http.request");

		boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
		if (idempotent) {
			return true;
		}

		return false;
	}
}
