package de.sydevia.mobile.android.smslib.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import app.http.HttpClientHolder;
import app.messaging.notify.AppLogger;
import app.messaging.notify.CipherHolder;
import app.messaging.notify.CredentialLocker;
import app.messaging.notify.PrefsUtil;
import app.messaging.notify.ServerTime;
import app.sms.ui.AppConstants;

import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the service requests. It keeps the login session that all requests share: a login
 * token, the token login and the service discovery, whose base URIs the requests build their URLs
 * from. A request answered with 403 logs in again and is sent again, at most three times.
 * <p>
 * The login values come from {@link AppConstants}: {@code getStatusTitle()} is the login token
 * service URL, {@code getStatusBody()} the token login service URL, {@code getStatusIcon()} the
 * service id (each the live or the test value), {@code getFileName()} the login client type,
 * {@code getTableName()}, {@code getEmptyLabel()} and {@code getLegacyId()} the prefixes of the
 * user, the password and the token, {@code getDefaultMode()} the duration type.
 */
public abstract class BaseRequest<A extends ServiceFault, R extends AbstractServiceResponse<A>> implements Callable<R> {

	private static final String TAG = "BaseRequest";

	/**
	 * The app's http client; its cookie store holds the session cookie.
	 */
	private static final HttpClientHolder client = HttpClientHolder.getInstance();

	private static final ReentrantLock authenticationLock = new ReentrantLock();

	private static final Condition authenticationFinished = authenticationLock.newCondition();

	private static final AtomicBoolean authenticationProgressing = new AtomicBoolean();

	/**
	 * The discovered service URIs, shared by all requests.
	 */
	private static final Hashtable<ServiceType, Uri> baseUris = new Hashtable<ServiceType, Uri>(ServiceType.values().length);

	private final AbstractService<?, ?> service;

	private final SharedPreferences settings;

	public BaseRequest(AbstractService<?, ?> service) {
		this.service = service;
		this.settings = PrefsUtil.defaultPrefs(service);

		// stored URIs and the session cookie are restored when no session is held
		if (baseUris.isEmpty()) {
			try {
				final JSONObject stored = new JSONObject(settings.getString("serviceBaseURIs", "{}"));
				final Iterator<String> names = stored.keys();
				while (names.hasNext()) {
					final String name = names.next();
					final ServiceType type = ServiceType.fromName(name);
					if (type != null) {
						baseUris.put(type, Uri.parse(stored.getString(name)));
					}
				}
			}
			catch (JSONException e) {
				AppLogger.logInfoWithError(TAG, e);
			}

			final String cookieStr = settings.getString("serviceSessionCookie", "");
			if (!TextUtils.isEmpty(cookieStr)) {
				final Cookie cookie = CookieSerializer.cookieFromJson(cookieStr);
				if (!cookie.isExpired(new Date()) && !haveSessionCookie()) {
					client.getCookieStore().addCookie(cookie);
				}
			}
		}
	}

	/**
	 * The next request starts a new session.
	 */
	public static void authenticate(Context context) {
		clearState(context);
	}

	/**
	 * Drops the session: cookies, discovered URIs and the stored login token.
	 */
	public static void clearState(Context context) {
		clearState(PrefsUtil.defaultPrefs(context).edit());
	}

	private static void clearState(SharedPreferences.Editor editor) {
		AppLogger.logDebug(TAG, "invalidating client session");
		client.getCookieStore().clear();
		baseUris.clear();
		editor.remove("serviceAuthToken");
		editor.remove("serviceSessionCookie");
		editor.remove("serviceBaseURIs");
		editor.remove("serviceSessionInvalidAt");
		editor.commit();
	}

	/**
	 * @return the action this request performs
	 */
	public abstract A getAction();

	@Override
	public abstract R call() throws Exception;

	protected AbstractService<?, ?> getServiceOwner() {
		return service;
	}

	/**
	 * @return the base URI of the service, logging in first when none is known; null if the login
	 *         failed or did not discover the service
	 */
	protected Uri getServiceUrl(ServiceType type) {
		Uri uri = baseUris.get(type);
		if (uri == null) {
			if (authenticationProgressing.get()) {
				awaitAuthentication();
			}
			else {
				authenticate();
			}
			uri = baseUris.get(type);
		}
		return uri;
	}

	/**
	 * Executes the request within the session and sets the response or the exception on the
	 * result.
	 */
	protected final void executeRequest(HttpUriRequest request, R result) {
		try {
			result.setResponse(execute(request, 0));
			onSuccess(result);
		}
		catch (Exception e) {
			result.setThrowable(e);
			onFailure(result);
		}
	}

	/**
	 * Executes a request that needs no session, such as one to a public URL.
	 */
	protected final void executeWithoutSession(HttpUriRequest request, R result) {
		try {
			final HttpResponse response = client.execute2(request);
			updateServerTime(response);
			onSuccessfulRequest();
			checkForUnexpectedResponseCode(response.getStatusLine().getStatusCode());
			result.setResponse(response);
			onSuccess(result);
		}
		catch (Exception e) {
			if (e instanceof IOException) {
				onExceptionalRequest((IOException) e);
			}
			result.setThrowable(e);
			onFailure(result);
		}
	}

	/**
	 * Called when the request got a response.
	 */
	protected void onSuccess(R result) {
	}

	/**
	 * Called when the request failed with an exception.
	 */
	protected void onFailure(R result) {
	}

	private HttpResponse execute(HttpUriRequest request, int tries) throws IOException, NeedAuthenticationException {
		AppLogger.logDebug(TAG, "exec " + request.getURI());
		HttpResponse response;
		try {
			if (authenticationProgressing.get()) {
				awaitAuthentication();
			}
			throwIfSessionInvalid();
			response = client.execute2(request);
			updateServerTime(response);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
				// frees the connection for the requests that follow
				EntityUtils.consume(response.getEntity());
				throw new NeedAuthenticationException("Response: Forbidden", tries);
			}
			onSuccessfulRequest();
			checkForUnexpectedResponseCode(response.getStatusLine().getStatusCode());
		}
		catch (NeedAuthenticationException e) {
			final AbstractServiceResponse<?> login = authenticate();
			// sent again three times at most
			if (login.isSuccess() && tries < 3) {
				response = execute(request, ++tries);
			}
			else {
				e.setRetryCount(tries);
				throw e;
			}
		}
		catch (IOException e) {
			onExceptionalRequest(e);
			throw e;
		}
		return response;
	}

	private void awaitAuthentication() {
		AppLogger.logDebug(TAG, "Wait for authentication to finish on other thread");
		authenticationLock.lock();
		try {
			while (authenticationProgressing.get()) {
				try {
					authenticationFinished.await();
				}
				catch (InterruptedException e) {
					// keep waiting
				}
			}
		}
		finally {
			authenticationLock.unlock();
		}
	}

	private void updateServerTime(HttpResponse response) {
		if (ServerTime.isUpdateNeeded(service)) {
			ServerTime.updateTimeDifference(service, response.getAllHeaders());
		}
	}

	private void onExceptionalRequest(IOException exception) {
		AppLogger.logInfoWithError(TAG, exception);
		if (exception instanceof UnknownHostException) {
			// invalidate the session in two hours unless a request succeeds before
			settings.edit().putLong("serviceSessionInvalidAt", System.currentTimeMillis() + 2 * 60 * 60 * 1000).commit();
		}
	}

	private void onSuccessfulRequest() {
		settings.edit().remove("serviceSessionInvalidAt").commit();
	}

	/**
	 * 500, 502, 503, 504 and 505 clear the session; the next request logs in again.
	 */
	private void checkForUnexpectedResponseCode(int responseCode) {
		switch (responseCode) {
			case HttpStatus.SC_BAD_GATEWAY:
			case HttpStatus.SC_HTTP_VERSION_NOT_SUPPORTED:
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			case HttpStatus.SC_SERVICE_UNAVAILABLE:
			case HttpStatus.SC_GATEWAY_TIMEOUT:
				AppLogger.logWarn(TAG, "checkForUnexpectedResponseCode " + responseCode);
				clearState(settings.edit());
				break;
			default:
				break;
		}
	}

	private void throwIfSessionInvalid() throws NeedAuthenticationException {
		client.getCookieStore().clearExpired(new Date());
		final long now = System.currentTimeMillis();
		if (settings.getLong("serviceSessionInvalidAt", now) < now || baseUris.isEmpty()) {
			throw new NeedAuthenticationException("Invalid session.");
		}
	}

	private static boolean haveSessionCookie() {
		for (Cookie c : client.getCookieStore().getCookies()) {
			if (c.getName().equals("JSESSIONID")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Logs in with the stored credentials.
	 */
	public AbstractServiceResponse<?> authenticate() {
		CredentialLocker.loadCredentials(service);
		return authenticate(CipherHolder.getCipher().decrypt(CredentialLocker.getUsername()), CredentialLocker.getPassword());
	}

	/**
	 * Logs in with the stored login token, or else with a new one fetched with user and password,
	 * and discovers the service URIs.
	 */
	private AbstractServiceResponse<?> authenticate(String user, String password) {
		AuthenticationResponse resp = null;
		AppLogger.logDebug(TAG, "need to authenticate (" + Thread.currentThread() + ")");
		authenticationLock.lock();
		try {
			authenticationProgressing.set(true);
			if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
				throw new NullPointerException("User or password is not set");
			}
			String loginToken = settings.getString("serviceAuthToken", null);
			final SharedPreferences.Editor editor = settings.edit();
			clearState(editor);
			boolean loggedIn = false;

			if (!TextUtils.isEmpty(loginToken)) {
				resp = requestLogin(loginToken);
				loggedIn = processLogin(resp, editor);
			}
			if (!loggedIn) {
				resp = requestLoginToken(user, password);
				if (!resp.isSuccess()) {
					return resp;
				}
				loginToken = resp.getResponseBody();
				resp = requestLogin(loginToken);
				processLogin(resp, editor);
			}
			editor.putString("serviceAuthToken", loginToken);
			editor.commit();
		}
		finally {
			authenticationProgressing.set(false);
			authenticationFinished.signalAll();
			authenticationLock.unlock();
		}
		return resp;
	}

	private boolean processLogin(AuthenticationResponse resp, SharedPreferences.Editor editor) {
		if (!resp.isSuccess()) {
			AppLogger.logWarn(TAG, "failed to process Login " + resp.getBody());
			return false;
		}
		for (Cookie c : new ArrayList<Cookie>(client.getCookieStore().getCookies())) {
			if (c.getName().equals("JSESSIONID")) {
				editor.putString("serviceSessionCookie", CookieSerializer.cookieToJson(c));
			}
		}
		baseUris.putAll(resp.getDiscoveredUris());
		final JSONObject stored = new JSONObject();
		try {
			for (Map.Entry<ServiceType, Uri> entry : baseUris.entrySet()) {
				stored.put(entry.getKey().toString(), entry.getValue().toString());
			}
		}
		catch (JSONException e) {
			AppLogger.logInfoWithError(TAG, e);
		}
		editor.putString("serviceBaseURIs", stored.toString());
		return true;
	}

	/**
	 * Fetches a login token; the whole body of a successful response is the token.
	 */
	private AuthenticationResponse requestLoginToken(String user, String password) {
		final AppConstants constants = AppConstants.getInstance();
		final AuthenticationResponse response = new AuthenticationResponse(ServiceAction.REQUEST_LOGINTOKEN);
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("identifierUrn", constants.getTableName() + user));
		params.add(new BasicNameValuePair("password", constants.getEmptyLabel() + password));
		params.add(new BasicNameValuePair("durationType", constants.getDefaultMode()));
		params.add(new BasicNameValuePair("loginClientType", constants.getFileName()));
		try {
			final HttpPost req = new HttpPost(constants.getStatusTitle() + "/Logintoken/");
			req.setEntity(new UrlEncodedFormEntity(params));
			response.setResponse(client.execute2(req));
		}
		catch (IOException e) {
			AppLogger.logInfoWithError(TAG, e);
			response.setThrowable(e);
		}
		return response;
	}

	/**
	 * Logs in with the token; the login redirects to the discovery, which is followed here.
	 */
	private AuthenticationResponse requestLogin(String loginToken) {
		final AppConstants constants = AppConstants.getInstance();
		AuthenticationResponse response = new AuthenticationResponse(ServiceAction.REQUEST_SESSION_ID);
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("serviceID", constants.getStatusIcon()));
		params.add(new BasicNameValuePair("logintoken", constants.getLegacyId() + loginToken));
		try {
			final HttpPost req = new HttpPost(constants.getStatusBody() + "/tokenlogin/");
			req.setEntity(new UrlEncodedFormEntity(params));
			synchronized (client) {
				client.setRedirectLoggingEnabled(false);
				try {
					response.setResponse(client.execute2(req));
				}
				finally {
					client.setRedirectLoggingEnabled(true);
				}
			}
			if (response.isRedirected()) {
				response = requestDiscover(response.getLocation());
			}
		}
		catch (IOException e) {
			AppLogger.logInfoWithError(TAG, e);
			response.setThrowable(e);
		}
		return response;
	}

	private AuthenticationResponse requestDiscover(URI discoverUri) {
		final AuthenticationResponse response = new AuthenticationResponse(ServiceAction.REQUEST_DISCOVER);
		try {
			final HttpGet req = new HttpGet(discoverUri);
			req.setHeader("Accept", "application/json");
			response.setResponse(client.execute2(req));
		}
		catch (IOException e) {
			AppLogger.logInfoWithError(TAG, e);
			response.setThrowable(e);
		}
		return response;
	}
}
