/*
 * Holds one process-wide Apache HttpClient, created eagerly, with a thread-safe connection pool, a
 * shared cookie store, default headers, a switchable redirect policy and a custom retry policy.
 * Callers use getInstance, then either execute requests directly or get lightweight wrappers from
 * getClient. Both paths run each request on the same client with a fresh child of one shared
 * parent context. The holder is registered as request and response interceptor, so each response
 * passes through process, which ensures a non-null entity and inflates gzip bodies. The holder
 * also supplies the pool's per-route connection limit, and redirect following can be switched off
 * for all callers at once.
 */
package de.sydevia.mobile.android.smslib.services;

import android.os.Build;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import android.util.Log;
import app.contacts2.NetworkInfo2;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * This is a process-wide singleton for holding a single httpClient instance.
 */
public class HttpClientHolder implements HttpResponseInterceptor, HttpRequestInterceptor, ConnPerRoute {

    private static final String TAG = "HttpClientHolder";

    /**
     * Created during class initialisation, so the constructor and its user-agent lookup run once,
     * on first use of the class.
     */
    private static final HttpClientHolder instance = new HttpClientHolder();
    
	private final DefaultHttpClient httpClient;
    private final ThreadSafeClientConnManager connManger;
    /**
     * Parent of every request context: each execution gets a child BasicHttpContext, so
     * per-request attributes stay apart while lookups that miss fall through to this one.
     */
    private final HttpContext httpContext;
    private final CookieStore cookieStore;
    /**
     * Filled lazily by getUserAgent; the constructor already calls it, so it is set once
     * construction finishes.
     */
    private String userAgent;
    /**
     * The single redirect handler used by every client and wrapper; setAutoFollowRedirects toggles
     * its flag.
     */
    private final RedirectHandler redirectHandler;
    private final DefaultHttpRequestRetryHandler retryHandler;

    /**
     * Instantiate a new http client.
     */
    private HttpClientHolder() {
        Log.d(TAG, "New HttpClientHolder");

        cookieStore = new BasicCookieStore();

        httpContext = new BasicHttpContext();

        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        final HttpParams params = new BasicHttpParams();
        // Passing this makes getMaxForRoute supply the per-route limit of 2, while the whole pool
        // holds at most 16 connections.
        ConnManagerParams.setMaxConnectionsPerRoute(params, this);
        ConnManagerParams.setMaxTotalConnections(params, 16);
        // The user-agent string is built and cached here, so later changes to app constants or the
        // default locale do not alter the header.
        params.setParameter(CoreProtocolPNames.USER_AGENT, getUserAgent());
        params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        // Up to 6 redirects per request, and the chain may revisit the same URI.
        params.setParameter(ClientPNames.MAX_REDIRECTS, 6);
        params.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
        // Connect and read timeouts are both 20 000 ms; exceeding them raises
        // ConnectTimeoutException or SocketTimeoutException, which RetryHandler retries up to its
        // cap.
        params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20 * 1000);
        params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 20 * 1000);
        connManger = new ThreadSafeClientConnManager(params, schemeRegistry);
        httpClient = new DefaultHttpClient(connManger, params);

        httpClient.setCookieStore(cookieStore);
        final Collection<Header> defaultHeaders = new ArrayList<Header>(2);
        defaultHeaders.add(new BasicHeader("X-UI-APP", ApplicationConstants.getInstance().getHeaderValue_X_UI_APP()));
        // The caller-IP value is read once here, so it keeps the address seen at construction even
        // if the device's network changes later.
        defaultHeaders.add(new BasicHeader("X-UI-CallerIP", NetworkInfo2.getLocalIpAddress()));
        // Advertising gzip works together with the response interceptor, which unwraps
        // gzip-encoded bodies before callers read them.
        defaultHeaders.add(new BasicHeader("Accept-Encoding", "gzip"));
        httpClient.getParams().setParameter(ClientPNames.DEFAULT_HEADERS, defaultHeaders);
        redirectHandler = new RedirectHandler();
        retryHandler = new RetryHandler();
        httpClient.setHttpRequestRetryHandler(retryHandler);
        httpClient.setRedirectHandler(redirectHandler);
        // Registering this routes every request and response through the two process methods
        // below.
        httpClient.addRequestInterceptor(this);
        httpClient.addResponseInterceptor(this);
    }

    public static HttpClientHolder getInstance() {
        return instance;
    }

    /**
     * Return a new HttpClient wrapper that executes every request on the underlying core client
     * using a child of the shared context.
     * 
     * @return new HttpClient instance
     */
    public final HttpClient getClient() {
        // Each call returns a new wrapper, but all wrappers share one client, connection pool,
        // cookie store, redirect handler and parent context.
        return new PrivateHttpClient(httpClient, httpContext);
    }

    /**
     * Proxy for the {@link #httpClient}.
     */
    public final HttpResponse execute(final HttpUriRequest request) throws ClientProtocolException, IOException {
        // A fresh child context per call keeps attributes of concurrent requests apart while still
        // reading from the shared parent.
        return httpClient.execute(request, new BasicHttpContext(httpContext));
    }

    /**
     * Proxy for the {@link #httpClient}.
     */
    public final CookieStore getCookieStore() {
        // This is the BasicCookieStore set in the constructor, so cookies from direct calls and
        // from all wrappers meet here.
        return httpClient.getCookieStore();
    }

    @Override
    public int getMaxForRoute(final HttpRoute route) {
        // Each route gets at most 2 concurrent connections; a third concurrent request to the same
        // route waits for one to be released, within the pool total of 16.
        return 2;
    }

    /**
     * Builds the header once and caches it: the platform agent, or "Android/<release>" if that
     * property is empty or unreadable, then app name/version and a bracketed mode, build type and
     * locale, e.g. "Android/4.4 App/2.1 (Production; ReleaseBuild; de-de)".
     */
    public String getUserAgent() {
        if (null == userAgent) {
            final StringBuilder sb = new StringBuilder();
            // start with platform ua
            try {
                sb.append(System.getProperty("http.agent", ""));
            } catch (final SecurityException e) {
                // ignore that
            }
            // A SecurityException leaves the builder empty as well, so it takes this fallback too.
            if (sb.length() < 1) {
                // only fill unspecific UA
                sb.append("Android/").append(Build.VERSION.RELEASE);
            }
            final ApplicationConstants ac = ApplicationConstants.getInstance();
            sb.append(" ").append(ac.getAppName()).append("/").append(ac.getAppVersion());
            sb.append(" (");
            sb.append(ac.isModeDebug() ? "Test" : "Production").append("; ");
            sb.append(ac.getBuildConfigDebug() ? "DebugBuild" : "ReleaseBuild").append("; ");
            final Locale loc = Locale.getDefault();
            // With no country set, the locale part ends in a bare hyphen, e.g. "en-".
            sb.append(loc.getLanguage().toLowerCase(Locale.US)).append("-").append(loc.getCountry().toLowerCase());
            sb.append(")");
            userAgent = sb.toString();
        }
        return userAgent;
    }

    /**
     * Runs on every response before the caller sees it: it logs status and headers, replaces a
     * missing entity, and swaps in an inflating wrapper for gzip bodies.
     */
    @Override
    public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
        Log.d(TAG,
                "responseInterceptor " + response.getStatusLine().getStatusCode() + " "
                        + response.getStatusLine().getReasonPhrase() + " " + Arrays.toString(response.getAllHeaders()));
        HttpEntity entity = response.getEntity();
        if (null == entity) {
            // always set an entity so callers never get null
            entity = new StringEntity("", "UTF-8");
            response.setEntity(entity);
        }
        // Any Content-Encoding element named gzip in any case triggers inflation, e.g. "deflate,
        // GZIP"; the break stops at the first match, so the body is wrapped only once.
        final Header encoding = entity.getContentEncoding();
        if (null != encoding) {
            for (final HeaderElement element : encoding.getElements()) {
                if (element.getName().equalsIgnoreCase("gzip")) {
                    // The wrapper still reports the original Content-Encoding and Content-Type,
                    // because HttpEntityWrapper delegates them to the wrapped entity.
                    response.setEntity(new InflatingEntity(entity));
                    break;
                }
            }
        }
    }

    /**
     * Registered as request interceptor but adds nothing; the default headers come from the client
     * params.
     */
    @Override
    public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
        // noop
    }

    /**
     * Sets the flag on the one shared RedirectHandler, so the change applies to requests from this
     * holder and from every wrapper.
     */
    public void setAutoFollowRedirects(final boolean state) {
        redirectHandler.autoFollowRedirects = state;
    }

    /**
     * Handling of decompressing a gzip encoded entity.
     */
    private final class InflatingEntity extends HttpEntityWrapper {

        public InflatingEntity(final HttpEntity wrapped) {
            super(wrapped);
        }

        /**
         * Each call wraps what the wrapped entity returns in a new GZIPInputStream, which reads
         * the gzip header on construction, so an empty or non-gzip body fails here with an
         * IOException.
         */
        @Override
        public InputStream getContent() throws IOException {
            // the wrapped entity's getContent() decides about repeatability
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        /**
         * -1 tells consumers the length is unknown, so they read to end of stream instead of using
         * the compressed Content-Length.
         */
        @Override
        public long getContentLength() {
            // length of ungzipped content is not known
            return -1;
        }

    }

    /**
     * Adds a global on/off switch and logging around the default redirect decision.
     */
    private final class RedirectHandler extends DefaultRedirectHandler {

        /**
         * Written by setAutoFollowRedirects; true by default.
         */
        public boolean autoFollowRedirects = true;

        @Override
        public boolean isRedirectRequested(final HttpResponse response, final HttpContext context) {
            final boolean ret;
            // When off, each 3xx response goes back to the caller unfollowed, with its Location
            // header intact.
            if (!autoFollowRedirects) {
                ret = false;
            } else {
                ret = super.isRedirectRequested(response, context);
                Log.d(TAG, "isRedirectRequested " + ret);
            }
            return ret;
        }

        @Override
        public URI getLocationURI(final HttpResponse response, final HttpContext context) throws ProtocolException {
            final URI ret = super.getLocationURI(response, context);
            Log.d(TAG, "getLocationURI " + ret);
            return ret;
        }
    }

    /**
     * Decides whether a failed execution is tried again by applying overrides after the
     * DefaultHttpRequestRetryHandler decision, in a fixed order where later rules win; the count
     * cap comes last and overrides any earlier true.
     */
    private final class RetryHandler extends DefaultHttpRequestRetryHandler {


        /**
         * Execution count below which an unknown host is retried.
         */
        private static final int MAX_RETRY_UNKNOWN_HOST = 2;
        
        /**
         * Maximum retries.
         */
        private static final int MAX_RETRY = 3;

        public RetryHandler() {
            // 3 is the base handler's retry count; true lets it retry requests whose body was
            // already sent.
            super(MAX_RETRY, true);
        }

        @Override
        public boolean retryRequest(final IOException exception, final int executionCount, final HttpContext context) {
            Log.d(TAG, "retryRequest " + exception.getMessage() + " count=" + executionCount);
            boolean retry = super.retryRequest(exception, executionCount, context);
            // These three exceptions are retried whatever the base decision says, e.g. a read
            // timeout on a POST.
            if (exception instanceof NoHttpResponseException || exception instanceof SocketTimeoutException
                    || exception instanceof ConnectTimeoutException) {
                retry = true;
            }
            // With the limit at 2, an unknown host is forced only after the first execution (count
            // 1).
            if (exception instanceof UnknownHostException && executionCount < MAX_RETRY_UNKNOWN_HOST) {
                retry = true;
            }

            // A request stored under "http.request" that carries no body, such as a GET, or a
            // missing attribute, is retried whatever the exception, so for a GET the unknown-host
            // limit above does not restrict anything.
            if (!(context.getAttribute("http.request") instanceof HttpEntityEnclosingRequest)) {
                retry = true;
            }

            // Because this runs last, counts 1 to 3 may retry and count 4 stops, giving at most
            // four executions.
            if (executionCount > MAX_RETRY) {
                retry = false;
            }

            if (retry) {
                Log.w(TAG, "retryRequest " + executionCount + " " + exception.getClass().getSimpleName());
                try {
                    // Blocks the executing thread for one second before each retry; an interrupt
                    // ends the wait early and cancels the retry.
                    Thread.sleep(1000L);
                } catch (final InterruptedException e) {
                    // Restores the interrupt flag so code above the client still sees the
                    // interruption.
                    Thread.currentThread().interrupt();
                    retry = false;
                }
            }
            return retry;
        }
    };

    /**
     * Delegates every request to the underlying core client using a child of the shared context.
     */
    private static final class PrivateHttpClient implements HttpClient {

        private final HttpClient client;
        /**
         * Parent context: every execute below creates a child of it.
         */
        private final HttpContext context;

        public PrivateHttpClient(final HttpClient client, final HttpContext context) {
            this.client = client;
            this.context = context;
        }

        /**
         * The caller's context argument is not used; this.context is needed because the parameter
         * shadows the field.
         */
        @Override
        public HttpResponse execute(final HttpUriRequest request, final HttpContext context)
                throws IOException, ClientProtocolException {
            return client.execute(request, new BasicHttpContext(this.context));
        }

        @Override
        public HttpResponse execute(final HttpUriRequest request) throws IOException, ClientProtocolException {
            return client.execute(request, new BasicHttpContext(context));
        }

        @Override
        public HttpResponse execute(final HttpHost target, final HttpRequest request)
                throws IOException, ClientProtocolException {
            return client.execute(target, request, new BasicHttpContext(context));
        }

        @Override
        public <T> T execute(final HttpUriRequest request, final ResponseHandler<? extends T> responseHandler)
                throws IOException, ClientProtocolException {
            return client.execute(request, responseHandler, new BasicHttpContext(context));
        }

        /**
         * As above, the passed context is not used and this.context selects the field.
         */
        @Override
        public HttpResponse execute(final HttpHost target, final HttpRequest request, final HttpContext context)
                throws IOException, ClientProtocolException {
            return client.execute(target, request, new BasicHttpContext(this.context));
        }

        /**
         * The parameter is named localContext, so plain context means the field here; the caller's
         * context is not used.
         */
        @Override
        public <T> T execute(final HttpUriRequest request, final ResponseHandler<? extends T> responseHandler,
                final HttpContext localContext) throws IOException, ClientProtocolException {
            return client.execute(request, responseHandler, new BasicHttpContext(context));
        }

        @Override
        public <T> T execute(final HttpHost target, final HttpRequest request,
                final ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
            return client.execute(target, request, responseHandler, new BasicHttpContext(context));
        }

        @Override
        public <T> T execute(final HttpHost target, final HttpRequest request,
                final ResponseHandler<? extends T> responseHandler, final HttpContext localContext)
                throws IOException, ClientProtocolException {
            return client.execute(target, request, responseHandler, new BasicHttpContext(context));
        }

        /**
         * Returns the shared pool, so shutting it down through a wrapper affects the holder and
         * every other wrapper.
         */
        @Override
        public ClientConnectionManager getConnectionManager() {
            return client.getConnectionManager();
        }

        /**
         * Shared params: a change made through any wrapper applies to all requests.
         */
        @Override
        public HttpParams getParams() {
            return client.getParams();
        }

    }

    @Override
    public String toString() {
        // userAgent shows the value cached by the constructor's getUserAgent call.
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + ", " + userAgent;
    }
}
