/*
 * Carries a service response across process boundaries as a Parcelable. The constructor copies the
 * HTTP status line, headers, body bytes, content type and encoding, the action name, the error and
 * the response's saved-state Bundle into plain fields. writeToParcel and readFromParcel handle
 * those fields in one fixed order, and CREATOR rebuilds an instance through the Parcel
 * constructor. toHttpResponse turns the fields back into an Apache HttpResponse with an in-memory
 * body. A missing HTTP response becomes a synthetic 500 reply, and an error that cannot be
 * serialized is replaced while writing.
 */
package de.sydevia.mobile.android.smslib.services;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.messaging.notify.AppLogger;
import app.messaging.notify.HostConnectFailure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * ServiceResponseParcel, a parcelable wrapper for AbstractServiceResponse. It holds the
 * HTTP response data, the action, the error and the saved state of the response.
 * 
 */
public final class ServiceResponseParcel implements Parcelable {

	/**
	 * The whole entity body, read into memory; null when the response had no entity or reading it
	 * failed.
	 */
	private byte[] content;

	private Header[] headers;

	/**
	 * These stay -1 until a status line is copied or read from a parcel.
	 */
	private int protocolMajor = -1, protocolMinor = -1, statusCode = -1;

	private String protocol, reasonPhrase, charset;

	private Throwable error;

	private String action;

	private String contentType, contentEncoding;

	private Bundle extras;

	public ServiceResponseParcel(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * ServiceResponseParcel, a wrapper for AbstractServiceResponse
	 * 
	 * @param response
	 */
	public ServiceResponseParcel(AbstractServiceResponse<?> response) {
		extras = new Bundle();
		// The response writes its own state into extras, which travel with the parcel and come
		// back through getExtras.
		response.onSaveState(extras);
		
		setFromResponse(response.getHttpResponse(), response.action.toString(), response.getThrowable());
	}

	/**
	 * Android looks up this exact static field name to unparcel the class.
	 */
	public static final Parcelable.Creator<ServiceResponseParcel> CREATOR = new ServiceResponseCreator();

	private Throwable toSerializableThrowable(Throwable error) {

		/**
		 * a HttpHostConnectException whose host is not serializable is replaced by
		 * a HostConnectFailure
		 */

		if (error instanceof HttpHostConnectException) {

			HttpHostConnectException hostException = ((HttpHostConnectException) error);
			// Only a host that is not Serializable triggers the swap to HostConnectFailure;
			// otherwise the original exception is written.
			if (!(hostException.getHost() instanceof Serializable)) {
				error = new HostConnectFailure((HttpHostConnectException) hostException);
			}
		}

		return error;
	}

	/**
	 * set fields of this wrapper from a passed in HttpResponse/Throwable
	 * 
	 * @param inResponse
	 *            - Http response
	 * @param action
	 *            - action name
	 * @param error
	 *            - throwable
	 */
	private void setFromResponse(HttpResponse inResponse, String action, Throwable error) {

		this.action = action;

		this.error = error;

		HttpResponse response = inResponse;

		// Without a response the receiver still gets a status line: HTTP/1.0, code 500, the action
		// name as reason phrase and an empty UTF-8 body.
		if (response == null) {

			// no response: create an empty one with status 500

			response = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 0), 500,
					action);

			try {

				response.setEntity(new StringEntity("", "UTF-8"));

			}
			catch (UnsupportedCharsetException e) {}
		}

		this.protocol = response.getStatusLine().getProtocolVersion().getProtocol();
		this.protocolMajor = response.getStatusLine().getProtocolVersion().getMajor();
		this.protocolMinor = response.getStatusLine().getProtocolVersion().getMinor();
		this.reasonPhrase = response.getStatusLine().getReasonPhrase();
		this.statusCode = response.getStatusLine().getStatusCode();

		final HttpEntity entity = response.getEntity();
		if (entity != null) {

			try {
				charset = EntityUtils.getContentCharSet(entity);
				// Reading the body consumes the entity, so a non-repeatable entity of the original
				// response cannot be read again.
				content = EntityUtils.toByteArray(entity);
			}
			catch (IllegalStateException e) {
				AppLogger.logInfoWithError("ServiceResponseParcelWrapper", e);
			}
			catch (IOException e) {
				AppLogger.logInfoWithError("ServiceResponseParcelWrapper", e);
			}

			// Headers are copied only when the response has an entity.
			this.headers = response.getAllHeaders();
		}

		Header contentTypeHeader = entity != null ? entity.getContentType() : null;
		if (contentTypeHeader != null) {
			contentType = contentTypeHeader.getValue();
		}

		Header contentEncodingHeader = entity != null ? entity.getContentEncoding() : null;
		if (contentEncodingHeader != null) {
			contentEncoding = contentEncodingHeader.getValue();
		}
	}

	public String getAction() {
		return this.action;
	}

	@SuppressWarnings("PMD")
	public void readFromParcel(Parcel in) {

		// the read order must match the write order of writeToParcel

		action = in.readString();
		protocol = in.readString();
		protocolMinor = in.readInt();
		protocolMajor = in.readInt();
		statusCode = in.readInt();
		reasonPhrase = in.readString();

		// A length of -1 marks null content; otherwise the array is sized before readByteArray
		// fills it.
		int dataSize = in.readInt();
		if (dataSize >= 0) {
			content = new byte[dataSize];
			in.readByteArray(content);
		}
		else {
			content = null;
		}

		int headerLength = in.readInt();
		// A count of -1, and also 0, yields null headers, so an empty header array comes back as
		// null.
		if (headerLength > 0) {

			headers = new Header[headerLength];

			for (int ii = 0; ii < headerLength; ii++) {
				String headerName = in.readString();
				String headerValue = in.readString();
				headers[ii] = new BasicHeader(headerName, headerValue);
			}

		}
		else {
			headers = null;
		}

		contentType = in.readString();
		contentEncoding = in.readString();

		// The error slot is present only behind the flag 1; the writer puts -1 when there is no
		// error.
		if (in.readInt() == 1) {
			error = (Throwable) in.readSerializable();
		}

		extras = in.readBundle();
	}

	public Bundle getExtras() {
		// A fresh empty Bundle is returned when none is stored, without storing it.
		return extras == null ? new Bundle() : extras;
	}

	public String getContentEncoding2() {
		return this.contentEncoding;
	}

	public String getContentType2() {
		// writeToParcel writes this value, so after a round trip contentType is the empty string
		// rather than null.
		return contentType == null ? "" : contentType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Throwable getError() {
		return error;
	}

	public HttpResponse toHttpResponse() {

		// Each call builds a new response with a new stream over the same byte array.
		HttpResponse response = new BasicHttpResponse(new ProtocolVersion(protocol,
				protocolMajor, protocolMinor), statusCode, reasonPhrase);

		if (headers != null) {
			for (Header header : headers) {
				response.addHeader(header);
			}
		}

		if (content != null) {

			ByteArrayInputStream bais = new ByteArrayInputStream(content);

			BasicHttpEntity entity = new BasicHttpEntity();

			entity.setContent(bais);
			entity.setContentEncoding(contentEncoding);
			entity.setContentType(contentType);

			response.setEntity(entity);
		}
		else {

			try {

				// Without content the response gets an empty UTF-8 body instead of no entity.
				response.setEntity(new StringEntity("", "UTF-8"));

			}
			catch (UnsupportedCharsetException e) {}
		}

		return response;
	}

	@SuppressWarnings("PMD")
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(action);
		dest.writeString(protocol);
		dest.writeInt(protocolMinor);
		dest.writeInt(protocolMajor);
		dest.writeInt(statusCode);
		dest.writeString(reasonPhrase);

		if (content != null) {
			dest.writeInt(content.length);
			dest.writeByteArray(content);
		}
		else {
			dest.writeInt(-1);
		}

		if (headers != null) {
			dest.writeInt(headers.length);
			for (Header header : headers) {
				dest.writeString(header.getName());
				dest.writeString(header.getValue());
			}
		}
		else {
			dest.writeInt(-1);
		}

		dest.writeString(getContentType2());
		dest.writeString(getContentEncoding2());

		if (error != null) {

			dest.writeInt(1);

			// The start of the error is remembered so that a failed write can be overwritten in
			// place.
			final int errorPosition = dest.dataPosition();
			try {
				dest.writeSerializable(toSerializableThrowable(error));
			}
			catch (Exception e) {
				dest.setDataPosition(errorPosition);
				// The fallback keeps only the message and stack trace of the original error, so
				// the reader still finds a Serializable Throwable here.
				Exception ex = new Exception(error.getMessage());
				ex.setStackTrace(error.getStackTrace());
				dest.writeSerializable(ex);
			}
		}
		else {
			dest.writeInt(-1);
		}

		// Written last, to match the last read in readFromParcel.
		dest.writeBundle(extras);
	}

}
