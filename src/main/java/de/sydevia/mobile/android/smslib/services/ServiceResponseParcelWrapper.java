/*
 * Copies an HTTP response, its action name, a throwable and a Bundle of extra state from an
 * AbstractServiceResponse into plain fields so they can cross process boundaries as a Parcelable.
 * init flattens the response, or a synthetic one when there is none. writeToParcel and
 * readFromParcel write and read the fields in one fixed order, so the two methods must change
 * together. getHttpResponse rebuilds a new HttpResponse from the stored fields, and the other
 * getters mostly turn missing values into empty ones.
 */
package de.sydevia.mobile.android.smslib.services;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import android.util.Log;
import app.messaging.notify.HostConnectFailure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

public final class ServiceResponseParcelWrapper implements Parcelable {

  private static final String TAG = "ServiceResponseParcelWrapper";

  /**
   * The Parcel constructor calls readFromParcel, which expects exactly the sequence that
   * writeToParcel produced.
   */
  public static final Parcelable.Creator<ServiceResponseParcelWrapper> CREATOR = new Parcelable.Creator<ServiceResponseParcelWrapper>() {
    public ServiceResponseParcelWrapper createFromParcel(Parcel in) {
      return new ServiceResponseParcelWrapper(in);
    }

    public ServiceResponseParcelWrapper[] newArray(int size) {
      return new ServiceResponseParcelWrapper[size];
    }
  };

  private String actionName;
  private String httpProtocol;
  /**
   * A value of -1 means not yet set; init and readFromParcel always overwrite these three fields
   * and the status code.
   */
  private int httpProtocolMinor = -1;
  private int httpProtocolMajor = -1;
  private int httpStatusCode = -1;
  private String httpReasonPhrase;
  private byte[] httpResponseBody;
  private Header[] httpResponseHeaders;
  private String contentType;
  private String contentEncoding;
  private String contentCharset;

  private Throwable exception;

  private Bundle additionalResponseData;

  public ServiceResponseParcelWrapper(Parcel in) {
    readFromParcel(in);
  }

  public ServiceResponseParcelWrapper(
      AbstractServiceResponse<?> abstractServiceResponse) {
    // The bundle is created before onSaveState so the response can store its state in it;
    // writeToParcel writes it as the last item.
    additionalResponseData = new Bundle();
    abstractServiceResponse.onSaveState(additionalResponseData);
    init(abstractServiceResponse.getHttpResponse(),
        abstractServiceResponse.action.toString(),
        abstractServiceResponse.getThrowable());
  }

  private void init(
    HttpResponse response,
    String actionName,
    Throwable exception) {

    this.actionName = actionName;

    this.exception = exception;

    // without a response, a 500 response named after the action is wrapped
    if (response == null) {
      // Gives HTTP/1.0, status 500, the action name as the reason phrase, and an empty entity, so
      // the body below becomes an empty array rather than null.
      response = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 0), 500, actionName);
      try {
        response.setEntity(new StringEntity("", "UTF-8"));
      } catch (java.nio.charset.UnsupportedCharsetException e) {
      }
    }

    this.httpProtocol = response.getStatusLine().getProtocolVersion().getProtocol();
    this.httpProtocolMajor = response.getStatusLine().getProtocolVersion().getMajor();
    this.httpProtocolMinor = response.getStatusLine().getProtocolVersion().getMinor();

    this.httpReasonPhrase = response.getStatusLine().getReasonPhrase();
    this.httpStatusCode = response.getStatusLine().getStatusCode();

    HttpEntity entity = response.getEntity();
    if(entity == null) {
      this.httpResponseBody = null;
    } else {
      try {
        // The charset is read before the stream is consumed; getHttpResponseBodyAsString uses it
        // to decode the body.
        this.contentCharset = EntityUtils.getContentCharSet(entity);
        // Reads the entity content to the end, so the wrapper keeps the only copy of the body.
        this.httpResponseBody = EntityUtils.toByteArray(entity);
      } catch (IllegalStateException e) {
        Log.w(TAG, e);
      } catch (IOException e) {
        Log.w(TAG, e);
        if (this.exception == null) {
          this.exception = e;
        }
      }
      // Headers are copied only when an entity exists; without one the field stays null.
      this.httpResponseHeaders = response.getAllHeaders();
    }

    final Header contentTypeHeader = entity != null ? entity.getContentType() : null;
    if (contentTypeHeader != null) {
      this.contentType = contentTypeHeader.getValue();
    }

    final Header contentEncodingHeader = entity != null ? entity
    .getContentEncoding() : null;
    if (contentEncodingHeader != null) {
      this.contentEncoding = contentEncodingHeader.getValue();
    }
  }

  /**
   * Builds a new response on each call, with a fresh stream over the stored bytes, so the body can
   * be read again from every returned response.
   */
  public HttpResponse getHttpResponse() {
    ProtocolVersion prot = new ProtocolVersion(this.httpProtocol,this.httpProtocolMajor, this.httpProtocolMinor);
    BasicHttpResponse response = new BasicHttpResponse(prot, this.httpStatusCode, this.httpReasonPhrase);

    if(this.httpResponseHeaders != null) {
      for(Header header: this.httpResponseHeaders) {
        response.addHeader(header);
      }
    }

    if(this.httpResponseBody != null) {
      ByteArrayInputStream is = new ByteArrayInputStream(this.httpResponseBody);
      BasicHttpEntity entity = new BasicHttpEntity();
      entity.setContent(is);
      entity.setContentEncoding(this.contentEncoding);
      entity.setContentType(this.contentType);
      response.setEntity(entity);
    } else {
      // Without a stored body the response still gets a non-null, empty entity.
      try {
        response.setEntity(new StringEntity("", "UTF-8"));
      } catch (java.nio.charset.UnsupportedCharsetException e) {
      }
    }
    return response;
  }

  public int getHttpStatusCode() {
    return this.httpStatusCode;
  }

  public byte[] getHttpResponseBody() {
    // Returns the stored array itself, not a copy, or an empty array when there is no body.
    return (this.httpResponseBody == null) ? new byte[0]
      : this.httpResponseBody;
  }

  public String getHttpResponseBodyAsString() {
    String result;
    if (this.httpResponseBody == null) {
      result = "";
    } else if (this.contentCharset == null) {
      result = new String(this.httpResponseBody);
    } else {
      try {
        result = new String(this.httpResponseBody, this.contentCharset);
      } catch (UnsupportedEncodingException e) {
        result = new String(this.httpResponseBody);
      }
    }
    return result;
  }

  public Bundle getAdditonalResponseData() {
    // The fallback Bundle is not stored, so anything put into it is lost.
    if (additionalResponseData == null) {
      return new Bundle();
    }
    return additionalResponseData;
  }

  public Header[] httpResponseHeaders() {
    return (this.httpResponseHeaders == null) ? new Header[0]
        : this.httpResponseHeaders;
  }

  public String getContentType() {
    return (this.contentType == null) ? "" : this.contentType;
  }

  public Throwable getException() {
    return this.exception;
  }

  public String getActionName() {
    return this.actionName;
  }

  public String getContentEncoding() {
    return contentEncoding;
  }

  public int describeContents() {
    return 0;
  }

  /**
   * Write order is action, protocol, minor, major, status, reason, body, headers, content type,
   * encoding, exception flag and exception, then the bundle; readFromParcel reads the same
   * sequence.
   */
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.actionName);

    dest.writeString(this.httpProtocol);
    // Minor is written before major, and readFromParcel reads them in that same order.
    dest.writeInt(this.httpProtocolMinor);
    dest.writeInt(this.httpProtocolMajor);
    dest.writeInt(this.httpStatusCode);
    dest.writeString(this.httpReasonPhrase);

    if (this.httpResponseBody != null) {
      // The extra length lets readFromParcel allocate an array of exactly the right size before it
      // reads the bytes.
      dest.writeInt(this.httpResponseBody.length);
      dest.writeByteArray(this.httpResponseBody);
    } else {
      dest.writeInt(-1);
    }

    if (this.httpResponseHeaders != null) {
      int count = this.httpResponseHeaders.length;
      // Each header is flattened to a name and value pair; readFromParcel rebuilds it as a
      // BasicHeader. A count of 0 comes back as a null array.
      dest.writeInt(count);
      for (Header header : this.httpResponseHeaders) {
        dest.writeString(header.getName());
        dest.writeString(header.getValue());
      }
    } else {
      dest.writeInt(-1);
    }

    // getContentType turns null into an empty string, so after a round trip the content type is ""
    // instead of null.
    dest.writeString(getContentType());
    dest.writeString(getContentEncoding());

    if (this.exception != null) {
      dest.writeInt(1);

      // The position is saved so that bytes left by a failed serialization are overwritten by the
      // fallback.
      final int exceptionPosition = dest.dataPosition();
      try {
        // a Throwable is Serializable, but its fields need not be
        dest.writeSerializable(ensureSerializableException(this.exception));
      } catch (Exception e) {
        // fall back to a plain exception with message and stack trace
        dest.setDataPosition(exceptionPosition);
        Exception exc = new Exception(this.exception.getMessage());
        exc.setStackTrace(this.exception.getStackTrace());
        dest.writeSerializable(exc);
      }
    } else {
      dest.writeInt(-1);
    }
    dest.writeBundle(additionalResponseData);
  }

  private Throwable ensureSerializableException(Throwable e) {
    // A connect exception whose host is not Serializable is replaced by a HostConnectFailure built
    // from it; any other throwable is returned unchanged.
    if (e instanceof HttpHostConnectException) {
      HttpHost host = ((HttpHostConnectException) e).getHost();
      if (!(host instanceof Serializable)) {
        e = new HostConnectFailure(
            (HttpHostConnectException) e);
      }
    }
    return e;
  }

  public void readFromParcel(Parcel in) {
    this.actionName = in.readString();

    this.httpProtocol = in.readString();
    this.httpProtocolMinor = in.readInt();
    this.httpProtocolMajor = in.readInt();
    this.httpStatusCode = in.readInt();
    this.httpReasonPhrase = in.readString();

    // -1 restores a null body; 0 gives an empty array.
    int bytesLength = in.readInt();
    if (bytesLength >= 0) {
      this.httpResponseBody = new byte[bytesLength];
      in.readByteArray(this.httpResponseBody);
    } else {
      this.httpResponseBody = null;
    }

    int headerCount = in.readInt();
    // Both 0 and -1 leave the headers null.
    if (headerCount > 0) {
      this.httpResponseHeaders = new Header[headerCount];
      for (int i = 0; i < headerCount; i++) {
        String key = in.readString();
        String value = in.readString();
        this.httpResponseHeaders[i] = new BasicHeader(key, value);
      }
    } else {
      this.httpResponseHeaders = null;
    }
    this.contentType = in.readString();
    this.contentEncoding = in.readString();
    // Any flag other than 1 leaves the exception field untouched, which is null for a newly
    // constructed wrapper.
    if (in.readInt() == 1) {
      this.exception = (Throwable) in.readSerializable();
    }

    this.additionalResponseData = in.readBundle();
  }
}
