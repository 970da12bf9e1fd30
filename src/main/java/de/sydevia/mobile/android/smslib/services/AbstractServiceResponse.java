/*
 * Holds the outcome of one HTTP service call, tagged with an action value, as a success flag, a
 * body string, a ServiceError and an optional Throwable. setResponse wraps the response, sets
 * success from the status code, resolves an error for other codes, reads the entity as UTF-8 text
 * and then calls the onResponseReceived hook. setThrowable records a failure and maps the
 * exception type to an error, using classifyIOException for IOExceptions. The Parcelable
 * constructor rebuilds a response from a ServiceResponseParcel made by saveState by calling
 * parseAction, setResponse, setThrowable and onRestoreState in that order.
 */
package de.sydevia.mobile.android.smslib.services;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import app.messaging.notify.AppLogger;
import de.sydevia.mobile.android.smslib.services.freemessage2.ConnectivityUtil;

/**
 * The action bound to ServiceFault lets success, error and throwable describe what went wrong for
 * that action, and subclasses supply parseAction so a saved action name can be turned back into a
 * value.
 */
public abstract class AbstractServiceResponse<ActionType extends ServiceFault> implements Serializable {

    /**
     * True only for instances built by the restoring constructor; it takes part in equals and
     * hashCode, so a restored response never equals a fresh one holding the same data.
     */
    private boolean restored;
    protected Header[] headers;
    protected HttpResponse httpResponse;
    protected StatusLine statusLine;
    protected String body;
    public final ActionType action;
    protected boolean success;
    private ServiceError error;
    private Throwable throwable;

    /**
     * Called from the superclass constructor while restoring, before the subclass constructor body
     * runs, so an override must not depend on subclass fields.
     */
    protected abstract ActionType parseAction(final String action);

    public ServiceError getError() {
        return error;
    }

    public AbstractServiceResponse(final ActionType action) {
        super();
        this.action = action;
        success = false;
    }

    /**
     * Rejects null and any Parcelable that is not a ServiceResponseParcel with
     * IllegalArgumentException.
     */
    public AbstractServiceResponse(final Parcelable savedState) {
        if (null == savedState || !(savedState instanceof ServiceResponseParcel)) {
            throw new IllegalArgumentException("Only a not-null object of type " + ServiceResponseParcel.class.getSimpleName() + " is allowed!");
        }
        restored = true;
        ServiceResponseParcel parcel = (ServiceResponseParcel)savedState;
        // The action is set first because setResponse may call resolveErrorFromStatus, which reads
        // action.toString().
        action = parseAction(parcel.getAction());
        setResponse(parcel.toHttpResponse());
        // Runs after setResponse so a saved error replaces the error taken from the status and
        // forces success to false; a null error is ignored, which keeps the status outcome.
        setThrowable(parcel.getError());
        onRestoreState(parcel.getExtras());
    }

    @SuppressWarnings("unused")
    public void onRestoreState(final Bundle extras) {
    }

    @SuppressWarnings("unused")
    public void onSaveState(final Bundle extras) {
    }

    public Parcelable saveState() {
        return new ServiceResponseParcel(this);
    }

    /**
     * Wrapping happens only when the response is not already a BufferingHttpResponse, so a
     * restored response is not wrapped twice.
     */
    public final void setResponse(final HttpResponse response) {
        if (!(response instanceof BufferingHttpResponse)) {
            httpResponse = new BufferingHttpResponse(response);
        } else {
            httpResponse = response;
        }
        // Only 200, 201, 202 and 204 count as success; for example 302 or 404 sets success to
        // false and looks up an error.
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        switch (statusCode) {
        case HttpStatus.SC_OK:
        case HttpStatus.SC_CREATED:
        case HttpStatus.SC_ACCEPTED:
        case HttpStatus.SC_NO_CONTENT:
            success = true;
            break;
        default:
            success = false;
            resolveErrorFromStatus();
        }
        // If reading fails, body holds the exception message; an IllegalStateException leaves
        // success and error unchanged, while an IOException goes through setThrowable, which
        // clears success and classifies it.
        try {
            body = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
        } catch (IllegalStateException e) {
            AppLogger.logDebugWithError("AbstractServiceResponse", "setResponse", e);
            body = e.getMessage();
        } catch (IOException e) {
            AppLogger.logDebugWithError("AbstractServiceResponse", "setResponse", e);
            body = e.getMessage();
            setThrowable(e);
        }
        // Called last so subclass hooks see the final status, body and error.
        onResponseReceived();
    }

    protected void resolveErrorFromStatus() {
        // The X-UI-Enhanced-Status header takes precedence over the status line, and its value is
        // looked up together with the action's name.
        if (httpResponse.containsHeader("X-UI-Enhanced-Status")) {
            error = ServiceErrorFactory.findByNameAndReason(httpResponse.getFirstHeader("X-UI-Enhanced-Status").getValue(), action.toString());
        } else {
            error = ServiceErrorFactory.findByStatusLine(httpResponse.getStatusLine());
        }
    }

    protected void onResponseReceived() {
    }

    public String getBody() {
        return body;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * Null is ignored; any other throwable marks the response failed and replaces the current
     * error with one picked from the exception type.
     */
    public void setThrowable(final Throwable e) {
        if (null == e) {
            return;
        }
        success = false;
        throwable = e;
        if (e instanceof NeedAuthenticationException) {
            error = ServiceErrors.forbidden;
        } else if (e instanceof IOException) {
            classifyIOException((IOException) e);
        } else {
            error = ServiceErrors.undefinedError;
        }
    }

    /**
     * Without a live response the headers field is returned instead, which may be null.
     */
    public Header[] getHeaders() {
        if (null == httpResponse) {
            return headers;
        }
        return httpResponse.getAllHeaders();
    }

    /**
     * @return a string representation of the headers
     */
    public String getHeadersString() {
        return Arrays.toString(getHeaders());
    }

    /**
     * Compares every field, including restored, success and the headers array element by element.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (null == obj) {
            return false;
        }
        if (!(obj instanceof AbstractServiceResponse)) {
            return false;
        }
        final AbstractServiceResponse<?> other = (AbstractServiceResponse<?>) obj;
        if (null == action) {
            if (null != other.action) {
                return false;
            }
        } else if (!action.equals(other.action)) {
            return false;
        }
        if (null == error) {
            if (null != other.error) {
                return false;
            }
        } else if (!error.equals(other.error)) {
            return false;
        }
        if (null == throwable) {
            if (null != other.throwable) {
                return false;
            }
        } else if (!throwable.equals(other.throwable)) {
            return false;
        }
        if (null == httpResponse) {
            if (null != other.httpResponse) {
                return false;
            }
        } else if (!httpResponse.equals(other.httpResponse)) {
            return false;
        }
        if (restored != other.restored) {
            return false;
        }
        if (success != other.success) {
            return false;
        }
        if (null == body) {
            if (null != other.body) {
                return false;
            }
        } else if (!body.equals(other.body)) {
            return false;
        }
        if (!Arrays.equals(headers, other.headers)) {
            return false;
        }
        if (null == statusLine) {
            if (null != other.statusLine) {
                return false;
            }
        } else if (!statusLine.equals(other.statusLine)) {
            return false;
        }
        return true;
    }

    public HttpResponse getHttpResponse() {
        return httpResponse;
    }

    /**
     * Prefers the live response's status line and falls back to the statusLine field;
     * getStatusCode2 expects one of the two to be present.
     */
    public StatusLine getStatusLine2() {
        if (null == httpResponse) {
            return statusLine;
        }
        return httpResponse.getStatusLine();
    }

    public int getStatusCode2() {
        return getStatusLine2().getStatusCode();
    }

    /**
     * Uses the same fields as equals so equal responses hash alike; 1231 and 1237 are the same
     * values Boolean.hashCode uses.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((action == null) ? 0 : action.hashCode());
        result = prime * result + ((error == null) ? 0 : error.hashCode());
        result = prime * result + ((throwable == null) ? 0 : throwable.hashCode());
        result = prime * result + (restored ? 1231 : 1237);
        result = prime * result + ((httpResponse == null) ? 0 : httpResponse.hashCode());
        result = prime * result + (success ? 1231 : 1237);
        result = prime * result + ((body == null) ? 0 : body.hashCode());
        result = prime * result + Arrays.hashCode(headers);
        result = prime * result + ((statusLine == null) ? 0 : statusLine.hashCode());
        return result;
    }

    /**
     * Checks run from specific to general, and order matters: ConnectException is a subclass of
     * SocketException, so testing SocketException first would map refused connections to
     * couldNotEstablishConnection.
     */
    private void classifyIOException(IOException exception) {
        if (exception instanceof NoHttpResponseException) {
            error = ServiceErrors.noHttpResponse;
        } else if (exception instanceof InterruptedIOException) {
            // This captures the connection timeout
            error = ServiceErrors.connectionTimeout;
        } else if (exception instanceof ClientProtocolException) {
            error = ServiceErrors.clientProtocolError;
        } else if (exception instanceof UnknownHostException) {
            error = ServiceErrors.unknownHost;
            // When ConnectivityUtil.isOnline() returns false, the offline variant of the error
            // replaces the plain one; the same pattern follows for ConnectException and
            // SocketException.
            if (!ConnectivityUtil.isOnline()) {
                error = ServiceErrors.unknownHostNoActiveNetworkConnection;
            }
        } else if (exception instanceof SSLException) {
            error = ServiceErrors.sslError;
        } else if (exception instanceof ConnectException) {
            error = ServiceErrors.hostUnreachable;
            // For refused connections the body is overwritten with the exception message,
            // replacing any text read from the entity.
            body = exception.getMessage();
            if (!ConnectivityUtil.isOnline()) {
                error = ServiceErrors.hostUnreachableNoActiveNetworkConnection;
            }
        } else if (exception instanceof SocketException) {
            error = ServiceErrors.couldNotEstablishConnection;
            if (!ConnectivityUtil.isOnline()) {
                error = ServiceErrors.couldNotEstablishConnectionNoActiveNetworkConnection;
            }
        } else {
            error = ServiceErrors.undefinedError;
        }
        // The throwable field is already set by setThrowable before this runs, so the log shows
        // the exception next to its mapped error.
        AppLogger.logWarn("AbstractServiceResponse", throwable + " " + error);
    }

    /**
     * Based only on the throwable: a 404 response without an exception gives false here while
     * isSuccess is also false.
     */
    public boolean hasFailed() {
        return null != getThrowable();
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append(" {");
        sb.append("status=[");
        // The status part reads only the statusLine field, so it prints as empty brackets when
        // that field is null.
        if (null != statusLine) {
            sb.append(statusLine.getStatusCode());
            sb.append(", ");
            sb.append(statusLine.getReasonPhrase());
        }
        sb.append("], ");
        sb.append("header=").append(getHeadersString()).append(",");
        sb.append("body=[").append(getBody()).append("]");
        sb.append(" }");
        return sb.toString();
    }
}
