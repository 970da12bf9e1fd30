/*
 * Builds one process-wide HTTP client when the class loads and exposes it through getInstance. The
 * constructor registers http and https, caps connections, sets the user agent, redirect and pool
 * limits, default headers and the retry and redirect handlers. The holder also acts as the
 * per-route limit, the request interceptor and the response interceptor. Requests go through
 * execute2 or through wrappers from newBoundClient, and each call runs in a new child of the
 * shared context. One cookie store is shared by every request.
 */
package app.http;

import app.contacts2.LogHelper;
import app.contacts2.NetworkInfo2;
import app.mms.MmsApplicationConstants;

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
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Holds a shared, configured HttpClient together with its context and cookie store.
 *
 */
public class HttpClientHolder
		implements HttpResponseInterceptor, HttpRequestInterceptor, ConnPerRoute {

	private static final String TAG = "HttpClientHolder";

	/**
	 * Created when the class is initialised, so the constructor's calls to the app constants and
	 * to getUserAgent run at that point and only once.
	 */
	private static final HttpClientHolder INSTANCE = new HttpClientHolder();

	private final DefaultHttpClient httpClient;
	private final HttpContext httpContext;
	private final CookieStore cookieStore;
	private final ThreadSafeClientConnManager connectionManager;
	private final LoggingRedirectHandler redirectHandler;
	private final DefaultHttpRequestRetryHandler retryHandler;

	/**
	 * Left null until getUserAgent builds it, then reused.
	 */
	private String userAgent;

	/**
	 * Default constructor for {@link HttpClientHolder}.
	 */
	private HttpClientHolder() {
		LogHelper.logVerbose(TAG, "New HttpClientHolder");
		cookieStore = new BasicCookieStore();
		httpContext = new BasicHttpContext();

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		HttpParams params = new BasicHttpParams();

		// HTTP client parameters
		ConnManagerParams.setMaxConnectionsPerRoute(params, this);
		// Caps the pool at 16 connections in total. The per-route cap comes from getMaxForRoute,
		// because the holder itself is passed as the ConnPerRoute above.
		ConnManagerParams.setMaxTotalConnections(params, 16);
		// getUserAgent runs here during construction, so the header is fixed for the life of the
		// client.
		params.setParameter("http.useragent", getUserAgent());
		params.setParameter("http.protocol.cookie-policy",
				org.apache.http.client.params.CookiePolicy.BROWSER_COMPATIBILITY);
		// Up to 6 redirects are followed. Circular redirects are allowed, so a jump back to an
		// earlier URI is followed but still counts toward the 6.
		params.setParameter("http.protocol.max-redirects", Integer.valueOf(6));
		params.setParameter("http.protocol.allow-circular-redirects", Boolean.valueOf(true));
		// Waits up to 20000 ms for a free pooled connection before the request fails.
		params.setParameter("http.conn-manager.timeout", Long.valueOf(20000));

		connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);

		httpClient = new DefaultHttpClient(connectionManager, params);
		// Cookies from every request land in this one store, which getCookieStore returns.
		httpClient.setCookieStore(cookieStore);
		Collection<BasicHeader> headers = new ArrayList<BasicHeader>();
		headers.add(new BasicHeader("X-UI-APP", MmsApplicationConstants.getInstance().getUaProfileUrl()));
		// The local IP is read once here, and every later request sends that same value.
		headers.add(new BasicHeader("X-UI-CallerIP", NetworkInfo2.getLocalIpAddress()));
		// Asking for gzip pairs with the response interceptor, which unwraps gzip bodies.
		headers.add(new BasicHeader("Accept-Encoding", "gzip"));

		httpClient.getParams().setParameter("http.default-headers", headers);

		redirectHandler = new LoggingRedirectHandler();
		retryHandler = new LoggingRetryHandler();

		httpClient.setHttpRequestRetryHandler(retryHandler);
		httpClient.setRedirectHandler(redirectHandler);
		// The request side is a no-op; the response side logs, fills in a missing entity and
		// unwraps gzip.
		httpClient.addRequestInterceptor(this);
		httpClient.addResponseInterceptor(this);

	}

	/**
	 * @return instance of HttpClientHolder
	 */
	public static HttpClientHolder getInstance() {
		return INSTANCE;
	}

	/**
	 * Cookies still go to the shared store, while attributes set during this call stay in the
	 * child context.
	 */
	public final HttpResponse execute2(HttpUriRequest httpRequest)
			throws ClientProtocolException, IOException {
		// Each call uses a child of the shared context, so per-request state stays with the caller.
		HttpResponse result = httpClient.execute(httpRequest, new BasicHttpContext(httpContext));

		return result;
	}

	/**
	 * Each wrapper shares the client, pool and cookie store with execute2.
	 */
	public final HttpClient newBoundClient() {
		// Each call returns a new wrapper, but all wrappers use the same client and parent context.
		return new BoundHttpClient(httpClient, httpContext);
	}

	/**
	 * HttpClient that always executes requests within a child of the shared context.
	 */
	private static final class BoundHttpClient implements HttpClient {

		private final HttpClient client;
		private final HttpContext context;
		
		public BoundHttpClient(HttpClient client, HttpContext context) {
			this.client = client;
			this.context = context;
		}

		/** {@inheritDoc} */
		@Override
		public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
			// A fresh child context per call keeps attributes from separate requests apart while
			// they still inherit the shared parent.
			return client.execute(request, new BasicHttpContext(this.context));
		}

		/** {@inheritDoc} */
		@Override
		public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException, ClientProtocolException {
			// The caller's context is ignored; a child of the shared one is always used. The
			// overloads below do the same.
			return client.execute(request, new BasicHttpContext(this.context));
		}

		/** {@inheritDoc} */
		@Override
		public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
			return client.execute(target, request, new BasicHttpContext(this.context));
		}

		/** {@inheritDoc} */
		@Override
		public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
			return client.execute(target, request, new BasicHttpContext(this.context));
		}

		/** {@inheritDoc} */
		@Override
		public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
			return client.execute(request, responseHandler, new BasicHttpContext(this.context));
		}

		/** {@inheritDoc} */
		@Override
		public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException, ClientProtocolException {
			return client.execute(request, responseHandler, new BasicHttpContext(this.context));
		}

		/** {@inheritDoc} */
		@Override
		public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
			return client.execute(target, request, responseHandler, new BasicHttpContext(this.context));
		}

		/** {@inheritDoc} */
		@Override
		public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException, ClientProtocolException {
			return client.execute(target, request, responseHandler, new BasicHttpContext(this.context));
		}

		/** {@inheritDoc} */
		@Override
		public ClientConnectionManager getConnectionManager() {
			// Returns the shared manager, so shutting it down would affect every wrapper and
			// execute2.
			return client.getConnectionManager();
		}

		/** {@inheritDoc} */
		@Override
		public HttpParams getParams() {
			return client.getParams();
		}

	}

	/**
	 * @see DefaultHttpClient#getCookieStore()
	 */
	public final CookieStore getCookieStore() {
		return httpClient.getCookieStore();
	}

	/**
	 * @param isRedirectLoggingEnabled
	 *            to set
	 */
	public void setRedirectLoggingEnabled(boolean isRedirectLoggingEnabled) {
		// When false, isRedirectRequested returns false, so redirects are not followed at all
		// rather than only not logged.
		redirectHandler.enabled = isRedirectLoggingEnabled;
	}

	/**
	 * Method returns User-Agent as seen by www-servers.
	 *
	 * @return User-Agent
	 */
	public String getUserAgent() {
		// Result shape: "<agent> <ua>/<mmsc> (Test|Production; DebugBuild|ReleaseBuild; ll-cc)". A
		// default locale of en_US ends with "en-us"; an empty country gives "en-".
		if (userAgent == null) {
			StringBuilder buf = new StringBuilder();

			try {
				String s = System.getProperty("http.agent");
				if (s != null) {
					buf.append(s);
				}
			} catch (SecurityException e) {
			}
			if (buf.length() < 1) {
				buf.append("Android/").append(android.os.Build.VERSION.RELEASE);
			}

			MmsApplicationConstants constants = MmsApplicationConstants.getInstance();
			buf.append(" ").append(constants.getUserAgent()).append("/").append(constants.getMmsc());
			buf.append(" (").append(constants.isDebug() ? "Test" : "Production");
			buf.append("; ").append(constants.isMmsEnabled() ? "DebugBuild" : "ReleaseBuild");
			buf.append("; ");

			Locale locale = Locale.getDefault();
			buf.append(locale.getLanguage().toLowerCase(Locale.US));
			buf.append("-").append(locale.getCountry().toLowerCase());
			buf.append(")");

			userAgent = buf.toString();
		}
		return userAgent;
	}

	private final class LoggingRetryHandler
					extends DefaultHttpRequestRetryHandler {

		public LoggingRetryHandler() {
			// Base limit of 3 retries. The true flag lets the base handler retry requests that
			// were already sent.
			super(3, true);
		}

		@Override
		public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
			// exception.getMessage() may be null; string concatenation prints it as "null".
			LogHelper.logVerbose(TAG, "retryRequest " + exception.getMessage() + " count=" + executionCount);

			boolean retry = super.retryRequest(exception, executionCount, context);

			// These force a retry whatever the base handler decided, up to its count of 3.
			if (executionCount <= getRetryCount()
					&& (exception instanceof NoHttpResponseException
					|| exception instanceof SocketTimeoutException
					|| exception instanceof ConnectTimeoutException)) {
				retry = true;
			}

			if (exception instanceof UnknownHostException) {
				// Retry an unknown host only on the first execution
				if (executionCount < 2) {
					retry = true;
				}
			}

			// Requests without an entity are retried up to the retry count
			Object request = context.getAttribute(ExecutionContext.HTTP_REQUEST);
			// Any request without an entity, such as a GET, is retried whatever the exception,
			// until count 3. For example, a GET failing with UnknownHostException at count 2 is
			// still retried here, and at count 4 only the base decision counts.
			if (!(request instanceof HttpEntityEnclosingRequest) && executionCount <= getRetryCount()) {
				retry = true;
			}

			if (retry) {
				LogHelper.logDebug(TAG, "retryRequest " + executionCount + " " + exception.getClass().getSimpleName());
				try {
					// Fixed one-second pause on the calling thread; an interrupt ends the wait
					// early and cancels the retry.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so callers further up can still see the
					// interrupt.
					Thread.currentThread().interrupt();
					retry = false;
				}
			}

			return retry;
		}

	}

	private final class LoggingRedirectHandler
					extends DefaultRedirectHandler {
		/**
		 * Public and mutable; starts true, so redirects are followed by default.
		 */
		public boolean enabled = true;

		/** {@inheritDoc} */
		@Override
		public URI getLocationURI(HttpResponse response, HttpContext context)
				throws ProtocolException {
			// Logs the target URI the base handler resolved from the Location header.
			URI result = super.getLocationURI(response, context);
			LogHelper.logVerbose(TAG, "getLocationURI " + result);
			return result;
		}

		/** {@inheritDoc} */
		@Override
		public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
			if (!enabled)
				return false;

			boolean redirect = super.isRedirectRequested(response, context);
			LogHelper.logVerbose(TAG, "isRedirectRequested " + redirect);
			return redirect;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.apache.http.conn.ConnPerRoute#getMaxForRoute(org.apache.http.conn.routing.HttpRoute)
	 */
	@Override
	public int getMaxForRoute(HttpRoute route) {
		// Every route, whatever its host or scheme, gets at most 2 connections at once.
		return 2;
	}

	/** {@inheritDoc} */
	@Override
	public void process(HttpRequest request, HttpContext context)
			throws HttpException, IOException {
		// Requests are passed through unchanged
	}

	/** {@inheritDoc} */
	@Override
	public void process(HttpResponse response, HttpContext context)
			throws HttpException, IOException {
		// Runs on every response, redirect and error responses included.
		LogHelper.logVerbose(TAG, "responseInterceptor " + response.getStatusLine().getStatusCode()
				+ " " + response.getStatusLine().getReasonPhrase()
				+ " " + Arrays.toString(response.getAllHeaders()));

		HttpEntity entity = response.getEntity();
		// A missing entity is replaced by an empty UTF-8 one, so later code can read the body
		// without a null check. That entity has no content encoding, so the method returns right
		// after.
		if (entity == null) {
			entity = new StringEntity("", "UTF-8");
			response.setEntity(entity);
		}

		Header contentEncoding = entity.getContentEncoding();
		if (contentEncoding == null) {
			return;
		}
		HeaderElement[] codecs = contentEncoding.getElements();
		boolean isZipped = false;
		// The header may list several codings, such as "deflate, gzip". Any element named gzip, in
		// any letter case, counts.
		for (HeaderElement codec : codecs) {
			if (codec.getName().equalsIgnoreCase("gzip")) {
				isZipped = true;
				break;
			}
		}
		if (isZipped) {
			// Replaces the entity, so readers get decompressed bytes while headers still describe
			// the compressed body.
			response.setEntity(new GzipEntity(entity));
		}

	}

	@Override
	public String toString() {
		return HttpClientHolder.class.getSimpleName() + "@"
				+ Integer.toHexString(hashCode()) + ", "
				+ userAgent;
	}

	private final class GzipEntity extends HttpEntityWrapper {

		public GzipEntity(HttpEntity entity) {
			super(entity);
		}

		/** {@inheritDoc} */
		@Override
		public InputStream getContent()
				throws IllegalStateException, IOException {
			// Each call wraps whatever stream the inner entity returns in a new GZIPInputStream.
			return new GZIPInputStream(super.wrappedEntity.getContent());
		}

		/** {@inheritDoc} */
		@Override
		public long getContentLength() {
			// -1 means the length is unknown, because the decompressed size is not known ahead of
			// time.
			return -1;
		}

	}

}
