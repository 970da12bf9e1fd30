/*
 * Decides whether HttpClient resends a request after an I/O failure. Up to the third attempt, it
 * retries when no response arrived or when the request carries no body. It never retries after an
 * SSL handshake failure.
 */
package de.sydevia.mobile.android.smslib.services;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

import app.messaging.notify.AppLogger;

public class RetryHandler implements HttpRequestRetryHandler {
  public boolean retryRequest(IOException exception, int executionCount, HttpContext context)
  {
    // If there have been 3 or more attempts already, bail.
    if (executionCount < 3) {
      // A missing response is retried even for requests with a body, so a POST may be sent again.
      if (exception instanceof NoHttpResponseException) {
        AppLogger.logWarn("GMXHttpRequestRetryHandler", "#" + executionCount + " NoHttpResponseException " + exception.getMessage());
        // retry the request
        return true;
      }
      
      if(exception instanceof SSLHandshakeException) {
        return false;
      }

      // Don't retry requests that enclose an entity.
      HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
      // Other errors retry only bodiless requests such as GET. A missing request attribute is
      // null, fails instanceof, and so also retries.
      if (!(request instanceof HttpEntityEnclosingRequest)) {
        return true;
      }
    }

    return false;
  }
}
