package de.sydevia.mobile.android.smslib.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.util.CredentialFormatValidator;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;
import de.sydevia.mobile.android.smslib.util.StringUtils;
import de.sydevia.mobile.android.smslib.util.TimeUtil;

import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

/**
 * This base wrapper class handles the authentication stuff.<br>
 * It will try to authenticate with an given logintoken. If this logintoken is not available
 * or outdated it will try to authenticate with given user and password, too.<br>
 */
public abstract class AbstractServiceAction<ActionType extends IServiceAction, ResponseType extends AbstractServiceResponse<ActionType>>
        implements Callable<ResponseType> {

    /**
     * Everything below except serviceOwner and settings is static. The cookie store, discovered
     * URIs, login token and authentication state are therefore shared by every action instance and
     * thread.
     */
    private static final String TAG = "AbstractServiceAction";

    /**
     * The http client, which can have cookies
     */
    private static final HttpClientHolder client = HttpClientHolder.getInstance();

    /**
     * Locker of authentication process
     */
    private static final ReentrantLock authenticationLock = new ReentrantLock();

    /**
     * Helper to synchronize running {@link Thread}s while authentication is in progress
     */
    private static final Condition authenticationFinished = authenticationLock.newCondition();

    /**
     * Indicator, if authentication is in progress
     */
    private static final AtomicBoolean authenticationProgressing = new AtomicBoolean();

    /**
     * All the service URIs
     */
    private static Hashtable<ServiceName, Uri> baseUris;

    /**
     * A found logintoken
     */
    private static String loginToken;

    /**
     * My owner
     */
    private final AbstractService<ActionType, ResponseType> serviceOwner;

    /**
     * My application settings
     */
    private final SharedPreferences settings;

    /**
     * Default constructor for all AbstractService derived classes.
     */
    public AbstractServiceAction(AbstractService<ActionType, ResponseType> serviceOwner) {

        Log.d(TAG, "using client >> " + client.toString());

        this.serviceOwner = serviceOwner;

        this.settings = PreferencesHelper.getDefault(this.serviceOwner);

        //init the service URIs
        if (null == baseUris) {
            baseUris = new Hashtable<ServiceName, Uri>(ServiceName.values().length);
        }
        // baseUris is static, so stored URIs and the session cookie are restored only for the
        // first instance, or after a session invalidation has emptied the table.
        if (baseUris.size() <= 0) {

            //restore stored ones
            final Map<String, String> stringMap = PreferencesHelper.getStringMap(settings, "serviceBaseURIs");
            if (null != stringMap) {
                final Iterator<Map.Entry<String, String>> itStringMap = stringMap.entrySet().iterator();
                while (itStringMap.hasNext()) {
                    Map.Entry<String, String> entry = itStringMap.next();
                    // Keys that do not map to a ServiceName are skipped.
                    final ServiceName serviceName = ServiceName.fromString(entry.getKey());
                    if (null != serviceName) {
                        baseUris.put(serviceName, Uri.parse(entry.getValue()));
                    }
                    Log.v(TAG, "retained service URI for: " + serviceName);
                }
            }

            //restore session
            final String cookieStr = settings.getString("serviceSessionCookie", "");
            if (!TextUtils.isEmpty(cookieStr)) {
                final Cookie cookie = ServiceUtil.convertCookie(cookieStr);
                // A stored cookie is added only if it is still valid and the store does not
                // already hold a JSESSIONID, so a live session cookie is never replaced by the
                // persisted one.
                if (null != cookie && !cookie.isExpired(new Date()) && !haveSessionCookie()) {
                    client.getCookieStore().addCookie(cookie);
                    Log.d(TAG, "added Cookie " + cookie.getName());
                }
            }
        }
    }

    /**
     * Call this method to invalidate the current session. <br>
     * Next request will automatically start a new one.<br>
     *
     * @param context
     *     The {@link Context}
     */
    public static void invalidateSession(final Context context) {
        invalidateSession(PreferencesHelper.getDefault(context).edit());
    }

    /**
     * Call this method to invalidate the current session. <br>
     * Next request will automatically start a new one.<br>
     *
     * @param editor
     *     The {@link SharedPreferences.Editor} of the default {@link SharedPreferences}
     */
    private static void invalidateSession(SharedPreferences.Editor editor) {
        Log.d(TAG, "invalidating client session");

        //invalidate session
        client.getCookieStore().clear();

        if (null != baseUris) {
            baseUris.clear();
        }

        editor.remove("serviceAuthToken");
        editor.remove("serviceSessionCookie");
        // Removes both the per-service keys and the combined map key.
        for (ServiceName sName : ServiceName.values()) {
            editor.remove("serviceBaseURI_" + sName.toString());
        }
        editor.remove("serviceBaseURIs");
        // commit writes synchronously, so the removals are persisted before this returns.
        editor.commit();
    }

    /**
     * Returns the {@link AbstractService} derived instance, which has created this
     * {@link AbstractServiceAction}.
     */
    protected AbstractService<?, ?> getServiceOwner() {
        return this.serviceOwner;
    }

    /**
     * This method returns the current {@link IServiceAction}. It should be overriden through the
     * derived classes. It's only purpose is to have an identifer used to automatically wrap
     * responses within.
     */
    public ActionType getActionType() {
        // Returns null unless a subclass overrides it.
        return null;
    }

    /**
     * @return an URI, which points to the root of the service or NULL if the service is not
     * authenticated.
     */
    protected Uri getBaseUri(ServiceName serviceName) {
        Uri uri = baseUris.get(serviceName);
        if (null == uri) {
            // Another thread is already authenticating, so this thread waits for it instead of
            // starting a second login.
            if (authenticationProgressing.get()) {
                Log.d(TAG, "Wait for authentication to finish on other thread");
                authenticationLock.lock();
                try {
                    while (authenticationProgressing.get()) {
                        try {
                            // InterruptedException is swallowed and waiting continues until the
                            // flag is cleared, so an interrupt cannot end this wait.
                            authenticationFinished.await();
                        }
                        catch (InterruptedException e) {
                            //ignore
                        }
                    }
                }
                finally {
                    authenticationLock.unlock();
                }
            }
            else {
                authenticate();
            }
            // Can still be null when authentication failed or discover returned no URI for this
            // service.
            uri = baseUris.get(serviceName);
        }
        return uri;
    }

    /**
     * executes an {@link HttpRequest} and sets the status and the response. {@link Exception}s will
     * be caught and set to result.
     *
     * @param request
     *         the {@link HttpRequest}
     * @param result
     *         the ServiceResponse
     */
    protected final void executeHttpRequest(HttpUriRequest request, ResponseType result) {
        // Exceptions never escape this method; they are stored in result and reported through
        // onExceptionalRequest.
        try {
            final HttpResponse response = executeHttpRequest(request);
            result.setResponse(response);
            onSuccessfullRequest(result);
        }
        catch (Exception e) {
            result.setException(e);
            onExceptionalRequest(result);
        }
    }

    /**
     * executes an {@link HttpRequest} without check if authentication is valid and sets the status
     * and the
     * response. {@link Exception}s will
     * be caught and set to result.
     *
     * @param request
     *         the {@link HttpRequest}
     * @param result
     *         the ServiceResponse
     */
    protected final void executeHttpRequestWithoutAuthentication(HttpUriRequest request, ResponseType result) {
        try {
            final HttpResponse response = executeHttpRequestWithoutAuthentication(request);
            result.setResponse(response);
            onSuccessfullRequest(result);
        }
        catch (Exception e) {
            result.setException(e);
            onExceptionalRequest(result);
        }
    }

    /**
     * Executes an {@link HttpRequest}.
     *
     * @param request
     *         the {@link HttpRequest}
     * @return the {@link HttpResponse}
     * @throws ClientProtocolException
     * @throws IOException
     * @throws AuthenticationException
     *         <br>
     *         indicates a problem with authentication currently. Authentication is tried but
     *         the response is forbidden.
     */
    protected final HttpResponse executeHttpRequest(HttpUriRequest request)
            throws ClientProtocolException, IOException, AuthenticationException {

        return executeHttpRequestWithAuthentication(request, 0);
    }

    /**
     * Executes an {@link HttpRequest} without check if authentication is valid.
     *
     * @param request
     *         the {@link HttpRequest}
     * @return the {@link HttpResponse}
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected final HttpResponse executeHttpRequestWithoutAuthentication(HttpUriRequest request)
            throws ClientProtocolException, IOException {

        // No 403 handling here, so a forbidden response is returned to the caller unchanged.
        Log.d(TAG, "exec w/o authvalid: " + request.getURI().toString());

        HttpResponse response;
        try {
            response = client.execute(request);

            //time correction, might be necessary
            if (TimeUtil.deltaNeedsUpdate(this.serviceOwner)) {
                TimeUtil.setDeltaFromHTTPHeader(this.serviceOwner, response.getAllHeaders());
            }

            onSuccessfullRequest();
            checkForUnexpectedResponseCode(response.getStatusLine().getStatusCode());
        }
        catch (IOException e) {
            onExceptionalRequest(e);
            throw e;
        }

        return response;
    }

    private HttpResponse executeHttpRequestWithAuthentication(HttpUriRequest request, int tries)
            throws ClientProtocolException, IOException, AuthenticationException {

        Log.d(TAG, "exec w/ authvalid: " + request.getURI().toString() + " (" + Thread.currentThread().toString() + ")");

        HttpResponse response;
        try {
            if (authenticationProgressing.get()) {
                Log.d(TAG, "Wait for authentication to finish on other thread");
                authenticationLock.lock();
                try {
                    while (authenticationProgressing.get()) {
                        try {
                            authenticationFinished.await();
                        }
                        catch (InterruptedException e) {
                            //ignore
                        }
                    }
                }
                finally {
                    authenticationLock.unlock();
                }
            }

            //check if session is desired to get invalidated
            this.throwIfInvalidateSession(request);
            response = client.execute(request);

            //time correction, might be necessary
            if (TimeUtil.deltaNeedsUpdate(this.serviceOwner)) {
                TimeUtil.setDeltaFromHTTPHeader(this.serviceOwner, response.getAllHeaders());
            }

            //try to authenticate
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                throw new AuthenticationException("Response: Forbidden", tries);
            }

            onSuccessfullRequest();
            checkForUnexpectedResponseCode(response.getStatusLine().getStatusCode());
        }
        catch (AuthenticationException e) {
            AbstractServiceResponse<?> resp = authenticate();
            // tries starts at 0 and is incremented on each retry, so a request that keeps failing
            // authentication runs with tries 0, 1, 2 and 3. That is at most four executions before
            // the exception is rethrown with the final count.
            if (resp.isSuccess() && tries < 3) {
                response = executeHttpRequestWithAuthentication(request, ++tries);
            }
            else {
                e.setNumberOfTries(tries);
                throw e;
            }
        }
        catch (IOException e) {
            onExceptionalRequest(e);
            throw e;
        }

        return response;
    }

    protected void onExceptionalRequest(Exception exception) {
        Log.w(TAG, "onExceptionalRequest", exception);
        // Only an unknown host schedules invalidation; other I/O errors are logged only.
        if (exception instanceof UnknownHostException) {
            invalidateSessionDelayed();
        }
    }

    /**
     * Is only called if results are delivered in a {@link AbstractServiceResponse}.
     *
     * @param result
     *         The result send back to the caller.
     */
    protected void onExceptionalRequest(ResponseType result) {
        // not propagated here
    }

    protected void onSuccessfullRequest() {
        this.removeDelayedSessionInvalidation();
    }

    /**
     * Is only called if results are delivered in a {@link AbstractServiceResponse}.
     *
     * @param result
     *         The result send back to the caller.
     */
    protected void onSuccessfullRequest(ResponseType result) {
        // not propagated here
    }

    /**
     * 500, 502, 503, 504 and 505 clear the session at once. The next authenticated request then
     * finds no base URIs and authenticates again.
     */
    protected void checkForUnexpectedResponseCode(int responseCode) {
        switch (responseCode) {
            case HttpStatus.SC_BAD_GATEWAY:
            case HttpStatus.SC_HTTP_VERSION_NOT_SUPPORTED:
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
            case HttpStatus.SC_SERVICE_UNAVAILABLE:
            case HttpStatus.SC_GATEWAY_TIMEOUT:
                Log.w(TAG, "checkForUnexpectedResponseCode " + responseCode);
                invalidateSession(this.settings.edit());
                break;
            default:
                break;
        }
    }

    protected void invalidateSessionDelayed() {
        // Each call moves the deadline forward to now plus the threshold, so repeated failures
        // keep postponing it. Any successful request removes it again.
        long invalidTime = System.currentTimeMillis() + this.getAuthenticateTimeThreshold();
        this.settings.edit().putLong("serviceSessionInvalidAt", invalidTime).commit();
    }

    protected void removeDelayedSessionInvalidation() {
        this.settings.edit().remove("serviceSessionInvalidAt").commit();
    }

    protected long getAuthenticateTimeThreshold() {
        // invalidate user session each two hours
        return 2 * 60 * 60 * 1000;
    }

    protected void throwIfInvalidateSession(HttpRequest request) throws AuthenticationException {
        // Expired cookies are dropped before each authenticated request, so an outdated JSESSIONID
        // is not sent.
        client.getCookieStore().clearExpired(new Date());

        final long now = System.currentTimeMillis();
        // Defaults to now when the key is absent, so a missing deadline never counts as expired.
        // The check is strict, so a deadline equal to now is still valid.
        long invalidAt = this.settings.getLong("serviceSessionInvalidAt", now);

        if (invalidAt < now || baseUris.size() <= 0) {
            throw new AuthenticationException("Invalid session.");
        }
    }

    /**
     * @return <code>true</code> if a session cookie is currently present.
     */
    @Deprecated
    protected boolean haveSessionCookie() {
        final List<Cookie> cookies = client.getCookieStore().getCookies();
        boolean result = false;
        for (Cookie c : cookies) {
            // Matching is by exact cookie name only.
            if (c.getName().equals("JSESSIONID")) {
                result = true;
                break;
            }
        }
        return result;
    }

    public AbstractServiceResponse<?> authenticate() {
        CredentialLocker.loadCredentials(this.serviceOwner);
        CredentialFormatValidator.ICredentialFormatValidator cfv = CredentialFormatValidator.getInstance();
        // The stored username is passed through the format validator before use; the password is
        // used as stored.
        return authenticate(cfv.getValidUser(CredentialLocker.getUsername()), CredentialLocker.getPassword());
    }

    public AbstractServiceResponse<?> authenticate(String user, String password) {
        AuthentificationResponse resp = null;

        Log.d(TAG, "need to authenticate (" + Thread.currentThread().toString() + ")");
        authenticationLock.lock();
        try {
            authenticationProgressing.set(true);

            // Thrown inside the try so that the finally block still resets the progress flag and
            // wakes waiting threads. The exception itself propagates to the caller.
            if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
                throw new NullPointerException("User (len=" + StringUtils.length(user)
                        + ") or password (len=" + StringUtils.length(password) + ") is not set");
            }

            final SharedPreferences.Editor editor = settings.edit();
            // The stored token is read before invalidateSession commits the removal of this key,
            // so the previously stored token is still returned here.
            loginToken = settings.getString("serviceAuthToken", null);
            invalidateSession(editor);

            boolean haveValidLoginToken = false;

            //try authenticate with old token
            if (!TextUtils.isEmpty(loginToken)) {
                Log.d(TAG, "using old logintoken");

                //redirects to discover are followed manually in requestLogin
                synchronized (client) {
                    client.setAutoFollowRedirects(false);
                    resp = requestLogin(loginToken);
                    client.setAutoFollowRedirects(true);
                }

                haveValidLoginToken = processLogin(resp, editor);
                if (haveValidLoginToken) {
                    editor.putString("serviceAuthToken", loginToken);
                }
            }

            //if logintoken is invalid -> authenticate with user+password
            if (!haveValidLoginToken) {
                Log.d(TAG, "need new logintoken");
                resp = requestLoginToken(user, password);

                if (resp.isSuccess()) {
                    //authenticate with new logintoken
                    loginToken = resp.getLogintoken();
                    editor.putString("serviceAuthToken", loginToken);
                    Log.d(TAG, "got new logintoken");

                    //redirects to discover are followed manually in requestLogin
                    synchronized (client) {
                        client.setAutoFollowRedirects(false);
                        resp = requestLogin(loginToken);
                        client.setAutoFollowRedirects(true);
                    }
                    processLogin(resp, editor);
                }
                else {
                    // The removals were committed by invalidateSession; the old token stays removed.
                    return resp;
                }
            }

            // A single commit writes the staged removals together with the new token, session
            // cookie and URI map.
            editor.commit();
        }
        finally {
            // The flag is cleared before signalAll so that threads woken from await see false and
            // leave their wait loop. signalAll must run while the lock is still held, which is why
            // it comes before unlock. This finally also runs when the empty-credential check
            // throws, so waiters are released on every path.
            authenticationProgressing.set(false);
            authenticationFinished.signalAll();
            authenticationLock.unlock();
        }
        return resp;
    }

    private boolean processLogin(AuthentificationResponse resp, final SharedPreferences.Editor editor) {
        final boolean result;
        if (resp.isSuccess()) {
            // Looks for the JSESSIONID cookie and persists it, so a later constructor can restore
            // the session.
            final List<Cookie> cookies = new ArrayList<Cookie>(client.getCookieStore().getCookies());
            for (Cookie c : cookies) {
                Log.v(TAG,
                        "have cookie " + c.getName()
                                + " ," + c.getPath()
                                + ", " + c.getExpiryDate());
                if (c.getName().equals("JSESSIONID")) {
                    //store session id to preferences
                    editor.putString("serviceSessionCookie", ServiceUtil.convertCookie(c));
                    Log.d(TAG, "got session id");
                }
            }

            //retrieve the URIs for all the services
            baseUris.putAll(resp.getDiscoveredUris());
            final HashMap<String, String> strMap = new HashMap<String, String>(baseUris.size());
            for (Map.Entry<ServiceName, Uri> entry : baseUris.entrySet()) {
                // Keys are stored with ServiceName.toString(), and the constructor reads them back
                // through ServiceName.fromString.
                strMap.put(entry.getKey().toString(), entry.getValue().toString());
                Log.v(TAG, "service base uri: " + entry);
            }
            PreferencesHelper.putStringMap(editor, "serviceBaseURIs", strMap);
            result = true;
        }
        else {
            Log.w(TAG, "failed to process Login " + resp.getBody());
            result = false;
        }
        return result;
    }

    /**
     * Retrieves a logintoken from service
     *
     * @param user
     *         the user
     * @param password
     *         the user's password
     * @return the {@link AuthentificationResponse}, holding an exception if the request failed
     */
    private AuthentificationResponse requestLoginToken(String user, String password) {

        final AuthentificationResponse response = new AuthentificationResponse(AuthentificationAction.REQUEST_LOGINTOKEN);
        try {
            final HttpPost req = new HttpPost(ApplicationConstants.getInstance().getServiceHostLTS() + "/Logintoken/");
            final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            // The URN prefix constants are prepended to the raw user and password.
            postParams.add(new BasicNameValuePair("identifierUrn", ApplicationConstants.getInstance().getServiceUrnIdentifier() + user));
            postParams.add(new BasicNameValuePair("password", ApplicationConstants.getInstance().getServiceUrnPassword() + password));
            postParams.add(new BasicNameValuePair("durationType", ApplicationConstants.getInstance().getServiceDurationType()));
            postParams.add(new BasicNameValuePair("loginClientType", ApplicationConstants.getInstance().getServiceLoginClientType()));

            // URL encode the entity - send as HTML form encoded parameters
            req.setEntity(new UrlEncodedFormEntity(postParams));

            Log.d(TAG, "requestLoginToken " + req.getRequestLine().getUri());
            // Failures are stored in the returned response rather than thrown; callers check
            // isSuccess.
            final HttpResponse resp = client.execute(req);
            response.setResponse(resp);
        }
        catch (ClientProtocolException e) {
            Log.e(TAG, "requestLoginToken", e);
            response.setException(e);
        }
        catch (IOException e) {
            Log.e(TAG, "requestLoginToken", e);
            response.setException(e);
        }

        return response;
    }

    /**
     * Logins on service
     *
     * @return the {@link AuthentificationResponse} of the login or, on redirect, of the discover
     * request; holding an exception if the request failed
     */
    private AuthentificationResponse requestLogin(String loginToken) {

        AuthentificationResponse response = new AuthentificationResponse(AuthentificationAction.REQUEST_SESSION_ID);
        try {
            final HttpPost req = new HttpPost(ApplicationConstants.getInstance().getServiceHostUAS() + "/tokenlogin/");
            final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            postParams.add(new BasicNameValuePair("serviceID", ApplicationConstants.getInstance().getServiceId()));
            postParams.add(new BasicNameValuePair("logintoken", ApplicationConstants.getInstance().getServiceUrnToken() + loginToken));

            // URL encode the entity - send as HTML form encoded parameters
            req.setEntity(new UrlEncodedFormEntity(postParams));

            Log.d(TAG, "requestLogin " + req.getRequestLine().getUri());
            final HttpResponse resp = client.execute(req);
            response.setResponse(resp);

            // On a redirect the login response is discarded and the discover response is returned
            // in its place; processLogin reads its URIs.
            if (response.isRedirect()) {
                final URI discoLoc = response.getRedirectLocation();
                response = requestDiscover(discoLoc);
            }
        }
        catch (ClientProtocolException e) {
            Log.e(TAG, "requestLogin", e);
            response.setException(e);
        }
        catch (IOException e) {
            Log.e(TAG, "requestLogin", e);
            response.setException(e);
        }

        return response;
    }

    /**
     * Calls discover
     *
     * @return the {@link AuthentificationResponse} of the discover request, holding an exception
     * if the request failed
     */
    private AuthentificationResponse requestDiscover(final URI discoverUri) {

        AuthentificationResponse response = new AuthentificationResponse(AuthentificationAction.REQUEST_DISCOVER);
        try {
            // discover
            final HttpGet req = new HttpGet(discoverUri);
            // Asks the discover endpoint for JSON.
            req.setHeader("Accept", "application/json");

            Log.d(TAG, "requestDiscover " + discoverUri);
            final HttpResponse resp = client.execute(req);
            response.setResponse(resp);
        }
        catch (ClientProtocolException e) {
            Log.e(TAG, "requestDiscover ", e);
            response.setException(e);
        }
        catch (IOException e) {
            Log.e(TAG, "requestDiscover ", e);
            response.setException(e);
        }

        return response;
    }

    @Override
    public abstract ResponseType call() throws Exception;
}
