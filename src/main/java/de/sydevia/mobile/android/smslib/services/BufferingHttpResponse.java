/*
 * Wraps an HttpResponse so its body can be read more than once. Every header, status, locale and
 * params call passes straight to the wrapped response. getEntity and setEntity instead swap the
 * entity for a BufferedHttpEntity, which holds the content in memory when the source cannot be
 * re-read. The swapped entity is written back into the wrapped response, so later reads reuse the
 * stored form. When buffering fails, getEntity stores an entity that raises the read error instead
 * of handing out partial content.
 */
package de.sydevia.mobile.android.smslib.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.params.HttpParams;

public class BufferingHttpResponse implements HttpResponse {
    /**
     * The wrapped response; this class keeps no other state, so the entity stored in it is the
     * only thing the buffering changes.
     */
    private final HttpResponse delegate;

    public BufferingHttpResponse(HttpResponse originalResponse) {
        this.delegate = originalResponse;
    }

    @Override
    public void addHeader(String s, String s1) {
        this.delegate.addHeader(s, s1);
    }

    @Override
    public void addHeader(Header header) {
        this.delegate.addHeader(header);
    }

    @Override
    public boolean containsHeader(String s) {
        return this.delegate.containsHeader(s);
    }

    @Override
    public Header[] getAllHeaders() {
        return this.delegate.getAllHeaders();
    }

    @Override
    public HttpEntity getEntity() {
        HttpEntity entity = this.delegate.getEntity();
        // Null and already-buffered entities come back unchanged, so a second call returns the
        // same buffered object without touching the stream again.
        if (entity == null || entity instanceof BufferedHttpEntity) {
            return entity;
        }
        try {
            BufferedHttpEntity newEntity = new BufferedHttpEntity(entity);
            // Storing the buffered copy back is what makes the next getEntity call take the early
            // return above instead of reading the original stream a second time.
            this.delegate.setEntity(newEntity);
            return newEntity;
        } catch (final IOException e) {
            // The stream was partly consumed; report the read error to whoever reads the content.
            HttpEntity failedEntity = new HttpEntityWrapper(entity) {
                // Only getContent and writeTo are overridden; length, type and the other entity
                // properties still come from the original entity. A later getEntity call finds
                // this wrapper, which is not a BufferedHttpEntity, and tries buffering again,
                // which lands here once more with the same stored exception.
                @Override
                public InputStream getContent() throws IOException {
                    throw e;
                }

                @Override
                public void writeTo(OutputStream outstream) throws IOException {
                    throw e;
                }
            };
            this.delegate.setEntity(failedEntity);
            return failedEntity;
        }
    }

    @Override
    public Header getFirstHeader(String s) {
        return this.delegate.getFirstHeader(s);
    }

    @Override
    public Header[] getHeaders(String s) {
        return this.delegate.getHeaders(s);
    }

    @Override
    public Header getLastHeader(String s) {
        return this.delegate.getLastHeader(s);
    }

    @Override
    public Locale getLocale() {
        return this.delegate.getLocale();
    }

    @Override
    public HttpParams getParams() {
        return this.delegate.getParams();
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return this.delegate.getProtocolVersion();
    }

    @Override
    public StatusLine getStatusLine() {
        return this.delegate.getStatusLine();
    }

    @Override
    public HeaderIterator headerIterator() {
        return this.delegate.headerIterator();
    }

    @Override
    public HeaderIterator headerIterator(String s) {
        return this.delegate.headerIterator(s);
    }

    @Override
    public void removeHeader(Header header) {
        this.delegate.removeHeader(header);
    }

    @Override
    public void removeHeaders(String s) {
        this.delegate.removeHeaders(s);
    }

    @Override
    public void setEntity(HttpEntity httpEntity) {
        // setEntity applies the same rule on the way in: null and already-buffered entities are
        // stored as given.
        if (httpEntity == null || httpEntity instanceof BufferedHttpEntity) {
            this.delegate.setEntity(httpEntity);
            return;
        }
        try {
            this.delegate.setEntity(new BufferedHttpEntity(httpEntity));
        } catch (IOException e) {
            // If buffering fails, the unbuffered entity is stored without an error wrapper, so the
            // next getEntity call makes its own attempt and wraps any failure then.
            this.delegate.setEntity(httpEntity);
        }
    }

    @Override
    public void setHeader(String s, String s1) {
        this.delegate.setHeader(s, s1);
    }

    @Override
    public void setHeader(Header header) {
        this.delegate.setHeader(header);
    }

    @Override
    public void setHeaders(Header[] headers) {
        this.delegate.setHeaders(headers);
    }

    @Override
    public void setLocale(Locale locale) {
        this.delegate.setLocale(locale);
    }

    @Override
    public void setParams(HttpParams httpParams) {
        this.delegate.setParams(httpParams);
    }

    @Override
    public void setReasonPhrase(String s) {
        this.delegate.setReasonPhrase(s);
    }

    @Override
    public void setStatusCode(int i) {
        this.delegate.setStatusCode(i);
    }

    @Override
    public void setStatusLine(ProtocolVersion protocolVersion, int i) {
        this.delegate.setStatusLine(protocolVersion, i);
    }

    @Override
    public void setStatusLine(ProtocolVersion protocolVersion, int i, String s) {
        this.delegate.setStatusLine(protocolVersion, i, s);
    }

    @Override
    public void setStatusLine(StatusLine statusLine) {
        this.delegate.setStatusLine(statusLine);
    }
}
