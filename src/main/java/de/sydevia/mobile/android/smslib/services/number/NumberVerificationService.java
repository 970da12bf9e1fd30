/*
 * Runs calls to a number-verification web service on the IntentService worker thread and reports
 * each outcome as a broadcast. onHandleIntent matches the incoming intent action against the
 * ACTION_* strings and calls one of five handlers. Each handler builds an https URI with
 * buildNSURL from the subclass's host and path prefix, sends one request through a client with a
 * retry handler and a response handler tagged with its action, shuts the client down, and passes
 * the resulting Response to broadcastResponse. The ACTION_* and BROADCAST_SERVICE_RESPONSE statics
 * stay null until initConstants runs, so it must run before any action is matched. Subclasses
 * supply the host and path prefix through the abstract getters.
 */
package de.sydevia.mobile.android.smslib.services.number;

import android.app.IntentService;
import android.content.Intent;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.GMXHttpRequestRetryHandler;
import de.sydevia.mobile.android.smslib.services.GMXResponseHandler;
import de.sydevia.mobile.android.smslib.services.GMXResponseHandler.Response;
import de.sydevia.mobile.android.smslib.services.IServiceResponseListener;
import android.util.Log;
import app.messaging.notify.BasicAuth;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParamBean;

@Deprecated
public abstract class NumberVerificationService extends IntentService {

  public static String TAG = "NumberVerificationService";

  /**
   * Mutable statics filled by initConstants; each _DATA name is the intent extra key for its
   * action, made by suffixing the action string.
   */
  public static String ACTION_ADD_NUMBER;
  public static String ACTION_ADD_NUMBER_DATA;
  public static String ACTION_VERIFY_NUMBER;
  public static String ACTION_VERIFY_NUMBER_DATA_NUMBER;
  public static String ACTION_VERIFY_NUMBER_DATA_CODE;
  public static String ACTION_DELETE_NUMBER;
  public static String ACTION_DELETE_NUMBER_DATA;
  public static String ACTION_GET_NUMBERS;
  public static String ACTION_CHECK_NUMBER;
  public static String ACTION_CHECK_NUMBER_DATA;

  /**
   * Extra keys that broadcastResponse writes into the outgoing intent, so receivers must read them
   * under these names.
   */
  public static final String PARAM_OUT_ERROR_CODE = "errorCode";
  public static final String PARAM_OUT_RESPONSE_BODY = "responseBody";
  public static final String PARAM_OUT_REQUEST_TYPE = "requestType";
  public static final String PARAM_OUT_RESPONSE_STRING = "responseString";
  public static final String PARAM_OUT_RESPONSE_TYPE = "responseType";
  /**
   * These values equal HTTP statuses: 200 for OK, 403 for auth errors and 400 for other errors.
   */
  public static final int PARAM_OUT_VAL_ERROR_OK = HttpStatus.SC_OK;
  public static final int PARAM_OUT_VAL_ERROR_AUTH = HttpStatus.SC_FORBIDDEN;
  public static final int PARAM_OUT_VAL_ERROR_ERROR = HttpStatus.SC_BAD_REQUEST;

  private static final boolean DEBUG = false;
  /**
   * Handed to every GMXResponseHandler as the status that counts as an authentication error (403).
   */
  static private final int AUTHERRORCODE = HttpStatus.SC_FORBIDDEN;

  private ArrayList<IServiceResponseListener> listener;

  public static String BROADCAST_SERVICE_RESPONSE;

  /**
   * The name given to super labels the worker thread; initConstants runs here so the action
   * strings exist before the first intent is handled.
   */
  public NumberVerificationService() {
    super("NumberVerificationService");
    initConstants();
  }


  /**
   * Public and static so clients can fill the action strings before they build intents, without an
   * instance. Each action string is the enum's toString, which prefixes the app's intent action
   * base. If VERIFY_NUMBER yields base + "NumberVerificationService.VERIFY_NUMBER", its extra keys
   * are that string plus "_DATA_NUMBER" and "_DATA_CODE".
   */
  public static void initConstants() {
    ACTION_ADD_NUMBER = NumberVerificationServiceAction.SUBMIT_NUMBER.toString();
    ACTION_VERIFY_NUMBER = NumberVerificationServiceAction.VERIFY_NUMBER.toString();
    ACTION_DELETE_NUMBER = NumberVerificationServiceAction.DELETE_NUMBER.toString();
    ACTION_GET_NUMBERS = NumberVerificationServiceAction.GET_NUMBERS.toString();
    ACTION_CHECK_NUMBER = NumberVerificationServiceAction.CHECK_NUMBER.toString();
    ACTION_ADD_NUMBER_DATA = ACTION_ADD_NUMBER + "_DATA";
    ACTION_VERIFY_NUMBER_DATA_NUMBER = ACTION_VERIFY_NUMBER + "_DATA_NUMBER";
    ACTION_VERIFY_NUMBER_DATA_CODE = ACTION_VERIFY_NUMBER + "_DATA_CODE";
    ACTION_DELETE_NUMBER_DATA = ACTION_DELETE_NUMBER + "_DATA";
    ACTION_CHECK_NUMBER_DATA = ACTION_CHECK_NUMBER + "_DATA";

    // Receivers must register for exactly this action string, which ApplicationConstants resolves.
    BROADCAST_SERVICE_RESPONSE = ApplicationConstants.getInstance().getIntentAction("NumberVerificationService.BROADCAST_SERVICE_RESPONSE");
  }


  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // An action that matches none of the five constants falls through every branch, so nothing is
    // sent and nothing is broadcast.
    String action = intent.getAction();
    Log.d(TAG, "onHandleIntent " + action + " impl=" + this.getClass().getCanonicalName());

    if (action.equals(ACTION_ADD_NUMBER)) {
      // register complete new number
      addNumber(intent);
    } else if (action.equals(ACTION_VERIFY_NUMBER)) {
      // send verify code
      verifyNumber(intent);
    } else if (action.equals(ACTION_DELETE_NUMBER)) {
      // delete verified number
      deleteNumber(intent);
    } else if (action.equals(ACTION_GET_NUMBERS)) {
      // get all numbers
      allNumbers(intent);
    } else if (action.equals(ACTION_CHECK_NUMBER)) {
      // check whether a number is verified
      checkNumber(intent);
    }

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * POSTs a form body to the VerifiedNumber path for the number in the extra. A failure anywhere
   * in building or sending is caught, and an error Response tagged with this action is broadcast,
   * so the caller still gets a reply.
   */
  private void addNumber(Intent intent) {
    String numberToAdd = intent.getStringExtra(ACTION_ADD_NUMBER_DATA);

    // buildNSURL appends these segments in order. With a path prefix "/ns" and number "123", the
    // path becomes "/ns/VerifiedNumber/ums/123".
    String[] data = {"VerifiedNumber", "ums", numberToAdd};
    try {
      URI uri = buildNSURL(data);
      Log.d(TAG, uri.toString());

      // The form body asks for SMS notification and sends the client type taken from
      // ApplicationConstants.
      String entityString = "notificationType=SMS&" + "clientType=" + ApplicationConstants.getInstance().getServiceClientTypeBrandNS();

      StringEntity postEntity = new StringEntity(entityString, "UTF-8");

      HttpPost httpPost = new HttpPost(uri);
      // A custom header named after the method carries the path, in addition to the normal request
      // line.
      httpPost.addHeader("POST", uri.getPath());
      httpPost.addHeader("Host", uri.getHost());

      httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
      httpPost.addHeader("Authorization", "Basic " + BasicAuth.buildAuthHeader() + "==");
      httpPost.setEntity(postEntity);

      HttpParams params = new BasicHttpParams();
      HttpProtocolParamBean paramsBean = new HttpProtocolParamBean(params);
      // Turns off Expect: 100-continue so the body goes out at once, without waiting for an
      // interim server reply.
      paramsBean.setUseExpectContinue(false);
      DefaultHttpClient defaultHttpClient = new DefaultHttpClient(params);

      // set the retry handler to the client
      HttpRequestRetryHandler myRetryHandler = new GMXHttpRequestRetryHandler();
      // GMXHttpRequestRetryHandler decides whether a failed attempt on this client is repeated.
      defaultHttpClient.setHttpRequestRetryHandler(myRetryHandler);

      // create response handler
      GMXResponseHandler responseHandler = new GMXResponseHandler();
      responseHandler.setAuthErrorCode(AUTHERRORCODE);
      responseHandler.setAction(ACTION_ADD_NUMBER);

      // execute the request!
      Response response;
      try {
        // execute with a handler returns whatever the handler builds from the HTTP response; here
        // that is a GMXResponseHandler.Response.
        response = (Response) defaultHttpClient.execute(httpPost, responseHandler);
      } finally {
        // Shutting down in finally frees the connection even when execute throws; the exception
        // then reaches the outer catch and becomes an error broadcast.
        defaultHttpClient.getConnectionManager().shutdown();
      }

      broadcastResponse(response);

    } catch (Exception e) {
      Log.w(TAG, "ACTION_ADD_NUMBER", e);
      Response errorResponse = Response.ERROR;
      errorResponse.setRequestType(ACTION_ADD_NUMBER);
      broadcastResponse(errorResponse);
    } finally {
    }
  }

  /**
   * POSTs the code from the extra as verifyCode to the VerificationNumber path of the given
   * number. Note the segment is VerificationNumber here, not VerifiedNumber as in the other
   * handlers.
   */
  private void verifyNumber(Intent intent) {
    String[] data;

    String numberToAdd;
    String codeToAdd;

    numberToAdd = intent.getStringExtra(ACTION_VERIFY_NUMBER_DATA_NUMBER);
    codeToAdd = intent.getStringExtra(ACTION_VERIFY_NUMBER_DATA_CODE);

    data = new String[]{"VerificationNumber", "ums", numberToAdd};

    URI uri = null;
    try {
      uri = buildNSURL(data);

      // If the code extra is missing, concat throws a NullPointerException, which the outer catch
      // turns into an error broadcast.
      String entityString = "verifyCode=".concat(codeToAdd);
      StringEntity postEntity = new StringEntity(entityString, "UTF-8");

      HttpPost httpPost = new HttpPost(uri);
      httpPost.addHeader("POST", uri.getPath());
      httpPost.addHeader("Host", uri.getHost());
      httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
      // Unlike addNumber, this request also sends an Accept header with the form content type.
      httpPost.addHeader("Accept", "application/x-www-form-urlencoded");
      httpPost.addHeader("Authorization", "Basic " + BasicAuth.buildAuthHeader() + "==");
      httpPost.setEntity(postEntity);

      HttpParams params = new BasicHttpParams();
      HttpProtocolParamBean paramsBean = new HttpProtocolParamBean(params);
      paramsBean.setUseExpectContinue(false);
      DefaultHttpClient defaultHttpClient = new DefaultHttpClient(params);

      // set the retry handler to the client
      HttpRequestRetryHandler myRetryHandler = new GMXHttpRequestRetryHandler();
      defaultHttpClient.setHttpRequestRetryHandler(myRetryHandler);

      GMXResponseHandler responseHandler = new GMXResponseHandler();
      responseHandler.setAuthErrorCode(AUTHERRORCODE);
      responseHandler.setAction(ACTION_VERIFY_NUMBER);

      Response response;
      try {
        response = (Response) defaultHttpClient.execute(httpPost, responseHandler);
      } finally {
        defaultHttpClient.getConnectionManager().shutdown();
      }

      broadcastResponse(response);

    } catch (Exception e) {
      Log.w(TAG, "ACTION_VERIFY_NUMBER", e);
      Response errorResponse = Response.ERROR;
      errorResponse.setRequestType(ACTION_VERIFY_NUMBER);
      broadcastResponse(errorResponse);
    } finally {
    }
  }

  /**
   * Sends a DELETE with no body to the same VerifiedNumber path that addNumber posts to, so add
   * and delete address the same resource.
   */
  private void deleteNumber(Intent intent) {
    String numberToAdd = intent.getStringExtra(ACTION_DELETE_NUMBER_DATA);

    String[] data = {"VerifiedNumber", "ums", numberToAdd};
    try {
      URI uri = buildNSURL(data);
      HttpDelete httpDelete = new HttpDelete(uri);
      httpDelete.addHeader("DELETE", uri.getPath());
      httpDelete.addHeader("Host", uri.getHost());

      httpDelete.addHeader("Accept", "application/x-www-form-urlencoded");
      httpDelete.addHeader("Authorization", "Basic " + BasicAuth.buildAuthHeader() + "==");

      HttpParams params = new BasicHttpParams();
      HttpProtocolParamBean paramsBean = new HttpProtocolParamBean(params);
      paramsBean.setUseExpectContinue(false);
      DefaultHttpClient defaultHttpClient = new DefaultHttpClient(params);

      // set the retry handler to the client
      HttpRequestRetryHandler myRetryHandler = new GMXHttpRequestRetryHandler();
      defaultHttpClient.setHttpRequestRetryHandler(myRetryHandler);

      GMXResponseHandler responseHandler = new GMXResponseHandler();
      responseHandler.setAuthErrorCode(AUTHERRORCODE);
      responseHandler.setAction(ACTION_DELETE_NUMBER);

      Response response;
      try {
        response = (Response) defaultHttpClient.execute(httpDelete, responseHandler);
      } finally {
        defaultHttpClient.getConnectionManager().shutdown();
      }

      broadcastResponse(response);

    } catch (Exception e) {
      Log.w(TAG, "ACTION_DELETE_NUMBER", e);
      Response errorResponse = Response.ERROR;
      errorResponse.setRequestType(ACTION_DELETE_NUMBER);
      broadcastResponse(errorResponse);
    } finally {
    }
  }

  /**
   * Ignores the intent: it GETs the fixed path VerifiedNumber/ums/number. Its catch broadcasts an
   * error without logging the exception.
   */
  private void allNumbers(Intent intent) {
    String[] data = {"VerifiedNumber", "ums", "number"};
    try {
      URI uri = buildNSURL(data);

      HttpGet httpGet = new HttpGet(uri);
      httpGet.addHeader("GET", uri.getPath());
      httpGet.addHeader("Host", uri.getHost());
      httpGet.addHeader("Accept", "application/x-www-form-urlencoded");
      httpGet.addHeader("Authorization", "Basic " + BasicAuth.buildAuthHeader() + "==");

      HttpParams params = new BasicHttpParams();
      HttpProtocolParamBean paramsBean = new HttpProtocolParamBean(params);
      paramsBean.setUseExpectContinue(false);
      DefaultHttpClient defaultHttpClient = new DefaultHttpClient(params);

      // set the retry handler to the client
      HttpRequestRetryHandler myRetryHandler = new GMXHttpRequestRetryHandler();
      defaultHttpClient.setHttpRequestRetryHandler(myRetryHandler);

      GMXResponseHandler responseHandler = new GMXResponseHandler();
      responseHandler.setAuthErrorCode(AUTHERRORCODE);
      responseHandler.setAction(ACTION_GET_NUMBERS);

      Response response;
      try {
        response = (Response) defaultHttpClient.execute(httpGet, responseHandler);
      } finally {
        defaultHttpClient.getConnectionManager().shutdown();
      }
      broadcastResponse(response);

    } catch (Exception e) {
      Response errorResponse = Response.ERROR;
      errorResponse.setRequestType(ACTION_GET_NUMBERS);
      broadcastResponse(errorResponse);
    } finally {
    }
  }

  /**
   * GETs the isVerified child of the number's VerifiedNumber path. With prefix "/ns" and number
   * "123", the path is "/ns/VerifiedNumber/ums/123/isVerified".
   */
  private void checkNumber(Intent intent) {
    String numberToAdd = intent.getStringExtra(ACTION_CHECK_NUMBER_DATA);

    String[] data = {"VerifiedNumber", "ums", numberToAdd, "isVerified"};
    try {
      URI uri = buildNSURL(data);

      HttpGet httpGet = new HttpGet(uri);
      httpGet.addHeader("GET", uri.getPath());
      httpGet.addHeader("Host", uri.getHost());
      httpGet.addHeader("Accept", "application/x-www-form-urlencoded");
      httpGet.addHeader("Authorization", "Basic " + BasicAuth.buildAuthHeader() + "==");

      HttpParams params = new BasicHttpParams();
      HttpProtocolParamBean paramsBean = new HttpProtocolParamBean(params);
      paramsBean.setUseExpectContinue(false);
      DefaultHttpClient defaultHttpClient = new DefaultHttpClient(params);

      // set the retry handler to the client
      HttpRequestRetryHandler myRetryHandler = new GMXHttpRequestRetryHandler();
      defaultHttpClient.setHttpRequestRetryHandler(myRetryHandler);

      GMXResponseHandler responseHandler = new GMXResponseHandler();
      responseHandler.setAuthErrorCode(AUTHERRORCODE);
      responseHandler.setAction(ACTION_CHECK_NUMBER);

      Response response;
      try {
        response = (Response) defaultHttpClient.execute(httpGet, responseHandler);
      } finally {
        defaultHttpClient.getConnectionManager().shutdown();
      }

      broadcastResponse(response);

    } catch (Exception e) {
      Response errorResponse = Response.ERROR;
      errorResponse.setRequestType(ACTION_CHECK_NUMBER);
      broadcastResponse(errorResponse);
    } finally {
    }
  }

  /**
   * Copies the response type name, body, code, request type and toString into extras under the
   * PARAM_OUT_* keys, then sends one broadcast with the BROADCAST_SERVICE_RESPONSE action.
   */
  private void broadcastResponse(Response response) {
    String type = response.getResponseType().name();

    Log.d(TAG, "broadcastResponse " + type + " " + response.getCode());

    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_SERVICE_RESPONSE);
    broadcastIntent.putExtra(PARAM_OUT_RESPONSE_TYPE, type);
    broadcastIntent.putExtra(PARAM_OUT_RESPONSE_BODY, response.getResponseBody());
    broadcastIntent.putExtra(PARAM_OUT_ERROR_CODE, response.getCode());
    broadcastIntent.putExtra(PARAM_OUT_REQUEST_TYPE, response.getRequestType());
    broadcastIntent.putExtra(PARAM_OUT_RESPONSE_STRING, response.toString());

    sendBroadcast(broadcastIntent);
  }

  /**
   * Starts from getBaseNsSuffix and appends "/" plus each segment, with no encoding of the
   * segments. For prefix "api" and {"VerifiedNumber","ums","number"}, the path is
   * "api/VerifiedNumber/ums/number". A null segment makes concat throw a NullPointerException,
   * which the calling handler's catch turns into an error broadcast.
   */
  public final URI buildNSURL(String[] suffixes) throws URISyntaxException {
    String nsPath = getBaseNsSuffix();
    for (String s : suffixes) {
      nsPath = nsPath.concat("/").concat(s);
    }

    // Port -1 leaves the port out of the URI, so https uses its default port; no query or fragment
    // is set.
    return URIUtils.createURI("https", getBaseHost(), -1, nsPath, null, null);
  }

  /**
   * Passed as the host part of the URI, so it should hold a bare host name.
   */
  public abstract String getBaseHost();

  public abstract String getBaseNsSuffix();

  public abstract String getProvider();

}
