/*
 * Wraps a ServiceFault as a service response whose action is a ServiceExceptionType built from the
 * fault's text. getHttpResponse turns that action into a synthetic HTTP/1.0 500 response with an
 * empty UTF-8 body.
 */
package de.sydevia.mobile.android.smslib.services;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;

public class ServiceErrorException extends AbstractServiceResponse<ServiceExceptionType> {
    public ServiceErrorException(ServiceFault serviceFault) {
        // A null fault becomes the text "null", which has no parentheses and so becomes the detail
        // as is.
        this(serviceFault != null ? serviceFault.toString() : "null");
    }

    public ServiceErrorException(String string) {
        super(ServiceExceptionType.parse(string));
    }

    @Override
    protected ServiceExceptionType parseAction(String string) {
        return ServiceExceptionType.parse(string);
    }

    @Override
    public HttpResponse getHttpResponse() {
        // The reason phrase is the action's toString: the prefix, ExceptionalServiceAction, the
        // constant name and the detail in parentheses.
        HttpResponse httpResponse = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 0), 500, this.action.toString());
        try {
            httpResponse.setEntity(new StringEntity("", "UTF-8"));
        } catch (UnsupportedCharsetException e) {
        }
        return httpResponse;
    }
}
