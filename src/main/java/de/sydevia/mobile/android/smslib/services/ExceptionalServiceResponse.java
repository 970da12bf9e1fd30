/*
 * Represents the response for an action that failed with an exception, always carrying the shared
 * ExceptionalServiceAction. getResponse builds an HTTP/1.0 500 response whose reason phrase is
 * that action's string and whose body is an empty UTF-8 entity. A null action is recorded as the
 * text 'null'.
 */
package de.sydevia.mobile.android.smslib.services;

import android.os.Parcelable;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;

public class ExceptionalServiceResponse extends AbstractServiceResponse<ExceptionalServiceAction> {
	private final static long serialVersionUID = 1L;

	public ExceptionalServiceResponse(final IServiceAction action) {
		this(action != null ? action.toString() : "null");
	}

	public ExceptionalServiceResponse(final String action) {
		super(ExceptionalServiceAction.create(action));
	}

	public ExceptionalServiceResponse(final Parcelable source) {
		super(source);
	}

	public HttpResponse getResponse() {
		HttpResponse response = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 0), 500, action.toString());
		try {
			response.setEntity(new StringEntity("", "UTF-8"));
		} catch (UnsupportedCharsetException e) {
		}
		return response;
	}

	@Override
	protected ExceptionalServiceAction parseAction(final String actionString) {
		return ExceptionalServiceAction.create(actionString);
	}
}
