/*
 * Runs sms-related HTTP requests on an IntentService worker thread, one intent at a time, and
 * reports each result through broadcasts. onHandleIntent picks a handler by the intent's action.
 * Each handler builds its URI through buildUriWithParams, which relies on the subclass's host and
 * base path methods, and then executes a GET or POST with an HttpResultHandler. The handler
 * broadcasts the outcome and, on a non-OK result, passes a non-zero error code to the
 * application's data source. Sending an sms also updates the stored message to SENT or FAILED and
 * sends a separate sent broadcast.
 */
package de.sydevia.mobile.android.smslib.services.sms;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import app.http.HttpClientHolder;
import app.contacts2.NetworkInfo2;
import app.sms.ui.AppConstants;
import app.sms.ui.ComponentType;
import app.sms.ui.SmsApplication;
import app.data.model.Sms;
import app.data.model.SmsMultiRecipients;
import app.messaging.notify.AppLogger;
import app.messaging.notify.BasicAuth;
import app.messaging.notify.NotificationHelper;
import app.messaging.notify.NumberUtil;

import de.sydevia.mobile.android.smslib.services.HttpResultHandler;
import de.sydevia.mobile.android.smslib.services.HttpResultHandler.Status;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;
import de.sydevia.mobile.android.smslib.services.ServiceErrors.BillingErrors;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParamBean;

/**
 * Background service that performs the sms sending and the other
 * sms related HTTP requests and broadcasts their results.
 */
public abstract class SmsSendService extends IntentService {

        /**
         * These action and extra strings are static finals resolved from the AppConstants
         * singleton when the class is first loaded. That singleton must therefore be configured
         * before anything touches this class, and later configuration changes do not reach these
         * fields.
         */
        public static final String responseAction = AppConstants.getInstance().actionOf("SMSSendService.BROADCAST_SERVICE_RESPONSE");

        /**
         * Action of the broadcast sent after a successful sms capabilities fetch;
         * capabilitiesErrorAction below is sent when that fetch fails or throws.
         */
        public static final String capabilitiesRefreshedAction = SmsAction.BROADCAST_CAPABILITIES_REFRESHED.toString();

        public static final String capabilitiesErrorAction = SmsAction.BROADCAST_CAPABILITIES_ERROR.toString();

        public static final String sendSmsAction = SmsAction.SEND_SMS.toString();

        /**
         * Intent extra key under which sendSms expects a SmsMultiRecipients parcelable.
         */
        public static final String sendSmsExtra = AppConstants.getInstance().extraOf("SEND_SMS");

        public static final String smsCapabilitiesAction = SmsAction.SMS_CAPABILITIES.toString();

        /**
         * Extra key for the optional capabilities attribute; when present, its value becomes the
         * "attr" query parameter.
         */
        public static final String smsCapabilitiesExtra = AppConstants.getInstance().extraOf("SMS_CAPABILITIES");
        
        public static final String smsTarifAction = SmsAction.SMS_TARIF.toString();

        /**
         * Extra key for the tarif destination, whose value may list several numbers separated by
         * commas.
         */
        public static final String smsTarifDestinationExtra = AppConstants.getInstance().extraOf("SMS_TARIF_DESTINATION");
        
        /**
         * Extra key for the number of sms parts; a missing extra is read as 0.
         */
        public static final String smsTarifCountExtra = AppConstants.getInstance().extraOf("SMS_TARIF_COUNT");
        
        public static final String billingAccountAction = SmsAction.BILLINGACCOUNT.toString();
        
        public static final String authenticationAction = SmsAction.AUTHENTICATION.toString();

        public static final String userTypeAction = SmsAction.USER_TYPE.toString();

        public static final String recommendationExtra = AppConstants.getInstance().extraOf("IS_RECOMMENDATION");

        /**
         * The name is handed to IntentService, which uses it for its worker thread; init has an
         * empty body, so the call does nothing here.
         */
        public SmsSendService() {
                super("SMSSendService");
                init();
        }

        /**
         * Host used by buildUriWithParams when AppConstants reports debug mode as enabled.
         */
        public abstract String getHost();

        /**
         * Host used by buildUriWithParams whenever debug mode is disabled.
         */
        public abstract String getAltHost();

        /**
         * Prepended directly to each endpoint name without a separator, so it should end with a
         * slash; base "/api/" and "SmsTarif" give "/api/SmsTarif".
         */
        public abstract String getBasePath();

        /**
         * Dispatches the intent's action to the matching request.
         */
        @Override
        protected void onHandleIntent(Intent actionIntent) {
                // A null intent is reported as a crash through the application and then dropped,
                // so no broadcast is sent for it.
                if (actionIntent == null) {
                        SmsApplication.getInstance().reportCrash(new NullPointerException("Intent is null"), new String[]{});
                        return;
                }
                // The action must be non-null, since the comparisons below call equals on it. An
                // action matching none of the six constants is ignored without any broadcast.
                String action = actionIntent.getAction();
                AppLogger.logVerbose("SMSSendService", "onHandleIntent " + action + " impl=" + this.getClass().getCanonicalName());

                if (action.equals(sendSmsAction)) {
                        sendSms(actionIntent);
                } else if (action.equals(smsCapabilitiesAction)) {
                		fetchSmsCapabilities(actionIntent);
                } else if (action.equals(smsTarifAction)) {
                		fetchSmsTarif(actionIntent);
                } else if (action.equals(billingAccountAction)) {
                		fetchAccountCapabilities(actionIntent);
                } else if (action.equals(authenticationAction)) {
                		authenticate(actionIntent);
                } else if (action.equals(userTypeAction)) {
                		fetchUserType(actionIntent);
                }
        }
        /**
         * Handles the GET method to fetch the user type 
         */
        private void fetchUserType(Intent actionIntent) {
    		// Asks the SmsCapabilities endpoint for the user type by sending attr=USER_TYPE; the
    		// intent's extras are not read.
    		try {
    			HttpClient httpClient = HttpClientHolder.getInstance()
    					.newBoundClient();
    			
    			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
 			        params.add(new BasicNameValuePair("attr",  "USER_TYPE"));
    			
    			URI uri = buildUriWithParams("SmsCapabilities",params);
    			HttpGet httpRequest = new HttpGet(uri);
    			// Every request in this class carries these headers: one named after its method
    			// with the path as value, the Host, a Basic Authorization value from BasicAuth
    			// followed by "==", and the caller IP from NetworkInfo2.
    			httpRequest.addHeader("GET", uri.getPath());
    			httpRequest.addHeader("Host", uri.getHost());
    			httpRequest.addHeader("Accept", "application/x-www-form-urlencoded");
    			httpRequest.addHeader("Authorization", "Basic "
    					+ BasicAuth.buildAuthHeader() + "==");
    			httpRequest.addHeader("X-UI-CALLER-IP",
    					NetworkInfo2.getCallerIp());

    			HttpParams httpParams = new BasicHttpParams();
    			HttpProtocolParamBean paramSet = new HttpProtocolParamBean(
    					httpParams);
    			paramSet.setUseExpectContinue(false);

    			// The handler gets 403 as its authentication error status code and the request's
    			// action as UI status. execute then uses the handler to turn the HTTP response
    			// into a Status.
    			HttpResultHandler resultHandler = new HttpResultHandler();
    			resultHandler.setAuthErrorStatusCode(403);
    			resultHandler.setUiStatus(userTypeAction);
    			// execute returns whatever the handler produces, cast to Status. broadcastStatus
    			// always runs, while reportErrorCode runs only for non-OK results.
    			Status outcome = (Status) httpClient.execute(httpRequest,
    					resultHandler);
    			broadcastStatus(outcome);
    			if (outcome != Status.OK) {
    				reportErrorCode(outcome);
    			}
    		} catch (Exception e) {
    			// Any exception, whether from URI building, the network or the handler, ends here
    			// as ERROR tagged with this request's action. The broadcast still goes out, but no
    			// error code is reported.
    			Status outcome = Status.ERROR;
    			outcome.setEnhancedStatus(userTypeAction);
    			broadcastStatus(outcome);
    		}
        }
        
        /**
         * Handles the POST method to authenticate user 
         */
        private void authenticate(Intent actionIntent) {
    		try {
    			HttpClient httpClient = HttpClientHolder.getInstance()
    					.newBoundClient();
    			
 			   	// Posts to the Authentication endpoint with no query and no body; success or
 			   	// failure is judged only by the handler's Status.
 			   	URI uri = buildUri("Authentication");
			
 			   	HttpPost httpRequest = new HttpPost(uri);
			
    			httpRequest.addHeader("POST", uri.getPath());
    			httpRequest.addHeader("Host", uri.getHost());
    			httpRequest.addHeader("Accept", "application/x-www-form-urlencoded");
    			httpRequest.addHeader("Authorization", "Basic "
    					+ BasicAuth.buildAuthHeader() + "==");
    			httpRequest.addHeader("X-UI-CALLER-IP",
    					NetworkInfo2.getCallerIp());

    			HttpParams httpParams = new BasicHttpParams();
    			HttpProtocolParamBean paramSet = new HttpProtocolParamBean(
    					httpParams);
    			paramSet.setUseExpectContinue(false);

    			HttpResultHandler resultHandler = new HttpResultHandler();
    			
    			resultHandler.setAuthErrorStatusCode(403);
    			resultHandler.setUiStatus(authenticationAction);
    			
    			Status outcome = (Status) httpClient.execute(httpRequest,
    					resultHandler);
    			
    			broadcastStatus(outcome);
    			if (outcome != Status.OK) {
    				reportErrorCode(outcome);
    			}
    		} catch (Exception e) {
	    		Status outcome = Status.ERROR;
	    		outcome.setEnhancedStatus(authenticationAction);
	    		broadcastStatus(outcome);
    		}
        }
        

		/**
         * Handles the GET method to fetch the sms tarif
         */
        private void fetchSmsTarif(Intent actionIntent) {
        	// Both extras are read before the try block; together with the configured account
        	// type, they are the only inputs of this request.
        	String destinationNumber = actionIntent.getStringExtra(smsTarifDestinationExtra);
        	int numSMS = actionIntent.getIntExtra(smsTarifCountExtra, 0);

        	try {
    			HttpClient httpClient = HttpClientHolder.getInstance()
    					.newBoundClient();
    			
    			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		        params.add(new BasicNameValuePair("clientType",  AppConstants.getInstance().getAccountType()));
		        params.add(new BasicNameValuePair("messageType",  "SMS"));
		        // A null destination reaches buildUriWithParams, whose split call then throws, so
		        // the catch block below broadcasts ERROR. A value such as "111,222" becomes two
		        // destinationNumber parameters.
		        params.add(new BasicNameValuePair("destinationNumber",  destinationNumber));
		        // With the count extra missing, numSmsPart is sent as "0".
		        params.add(new BasicNameValuePair("numSmsPart",  Integer.toString(numSMS)));
    			
    			URI uri = buildUriWithParams("SmsTarif",params);
    			HttpGet httpRequest = new HttpGet(uri);
    			httpRequest.addHeader("GET", uri.getPath());
    			httpRequest.addHeader("Host", uri.getHost());
    			httpRequest.addHeader("Accept", "application/x-www-form-urlencoded");
    			httpRequest.addHeader("Authorization", "Basic "
    					+ BasicAuth.buildAuthHeader() + "==");
    			httpRequest.addHeader("X-UI-CALLER-IP",
    					NetworkInfo2.getCallerIp());

    			HttpParams httpParams = new BasicHttpParams();
    			HttpProtocolParamBean paramSet = new HttpProtocolParamBean(
    					httpParams);
    			paramSet.setUseExpectContinue(false);

    			HttpResultHandler resultHandler = new HttpResultHandler();
    			resultHandler.setAuthErrorStatusCode(403);
    			resultHandler.setUiStatus(smsTarifAction);
    			Status outcome = (Status) httpClient.execute(httpRequest,
    					resultHandler);
    			broadcastStatus(outcome);
    			if (outcome != Status.OK) {
    				reportErrorCode(outcome);
    			}
    		} catch (Exception e) {
    			Status outcome = Status.ERROR;
    			outcome.setEnhancedStatus(smsTarifAction);
    			broadcastStatus(outcome);
    		}
        }
        
        /**
         * Handles the GET method to fetch account capabilities
         */
        private void fetchAccountCapabilities(Intent actionIntent) {
    		try {
    			HttpClient httpClient = HttpClientHolder.getInstance()
    					.newBoundClient();
    			
    			// Plain GET to SmsAccountCapabilities without query parameters; the rest of the
    			// flow matches fetchUserType, tagged with billingAccountAction.
    			URI uri = buildUri("SmsAccountCapabilities");
    			HttpGet httpRequest = new HttpGet(uri);
    			httpRequest.addHeader("GET", uri.getPath());
    			httpRequest.addHeader("Host", uri.getHost());
    			httpRequest.addHeader("Accept", "application/x-www-form-urlencoded");
    			httpRequest.addHeader("Authorization", "Basic "
    					+ BasicAuth.buildAuthHeader() + "==");
    			httpRequest.addHeader("X-UI-CALLER-IP",
    					NetworkInfo2.getCallerIp());

    			HttpParams httpParams = new BasicHttpParams();
    			HttpProtocolParamBean paramSet = new HttpProtocolParamBean(
    					httpParams);
    			paramSet.setUseExpectContinue(false);

    			HttpResultHandler resultHandler = new HttpResultHandler();
    			
    			
    			resultHandler.setAuthErrorStatusCode(403);
    			
    			
    			resultHandler.setUiStatus(billingAccountAction);
    			
    			Status outcome = (Status) httpClient.execute(httpRequest,
    					resultHandler);
    			broadcastStatus(outcome);
    			if (outcome != Status.OK) {
    				reportErrorCode(outcome);
    			}
    		} catch (Exception e) {
    			Status outcome = Status.ERROR;
    			outcome.setEnhancedStatus(billingAccountAction);
    			broadcastStatus(outcome);
    		}
        }


        /**
         * Shows a send error notification for billing account errors.
         * @return true if the result was such an error
         */
        private boolean handleBillingError(Status outcome) {
                // Called from sendSms only after a failed result; the return value tells whether a
                // notification was shown.
                AppLogger.logVerbose("SMSSendService", "isAccountBillingError " + outcome);

                // A null or empty X-UI status yields false without looking up any fault.
                String uiStatus = outcome.getXUiStatus();
                if (!TextUtils.isEmpty(uiStatus)) {
                        ServiceError fault = ServiceErrorFactory.findByName(uiStatus);
                        // The fault found by name must be a billing account error other than the
                        // two free-limit ones. Only then is a send error notification shown and
                        // true returned.
                        if( BillingErrors.isBillingAccountErrorExcluding(fault, 
                        		BillingErrors.billingAccountLimitFree,
                        		BillingErrors.billingAccountLimitFreeHit) ) {
                                NotificationHelper.notifySendError(this, fault);
                                return true;
                        }
                }
                return false;
        }

        /**
         * Handles the GET method to fetch sms capabilities
         */
        private void fetchSmsCapabilities(Intent actionIntent) {
                // A missing extra leaves params null, which produces a URI with no query rather
                // than an empty attr parameter.
                String params = actionIntent.getStringExtra(smsCapabilitiesExtra);

                try {
                        HttpClient httpClient = HttpClientHolder.getInstance().newBoundClient();

                        ArrayList<NameValuePair> queryParams = null;
                		if ( params != null) {
                        	queryParams = new ArrayList<NameValuePair>();
                        	queryParams.add(new BasicNameValuePair("attr",  params));
                		}
                        URI uri = buildUriWithParams("SmsCapabilities",queryParams);

                        HttpGet httpRequest = new HttpGet(uri);
                        httpRequest.addHeader("GET", uri.getPath());
                        httpRequest.addHeader("Host", uri.getHost());
                        httpRequest.addHeader("Accept", "application/x-www-form-urlencoded");
                        httpRequest.addHeader("Authorization", "Basic " + BasicAuth.buildAuthHeader() + "==");
                        httpRequest.addHeader("X-UI-CALLER-IP", NetworkInfo2.getCallerIp());

                        HttpParams httpParams = new BasicHttpParams();
                        HttpProtocolParamBean paramSet = new HttpProtocolParamBean(httpParams);
                        paramSet.setUseExpectContinue(false);


                        HttpResultHandler resultHandler = new HttpResultHandler();
                        resultHandler.setAuthErrorStatusCode(403);
                        resultHandler.setUiStatus(smsCapabilitiesAction);

                        HttpResultHandler.Status outcome = (HttpResultHandler.Status) httpClient.execute(httpRequest, resultHandler);

                        // The component action string is passed as the receiver permission of
                        // sendBroadcast, so only receivers holding it get these capability
                        // broadcasts.
                        String gcmAction = AppConstants.getInstance().getComponentAction(ComponentType.BROADCAST);
                        if (outcome == HttpResultHandler.Status.OK) {
                			Intent refreshedIntent = new Intent(capabilitiesRefreshedAction);
                			// Concatenating with "" turns a null body into the text "null" instead
                			// of leaving the extra absent.
                			refreshedIntent.putExtra("responseBody", "" + outcome.getBody());
                            sendBroadcast(refreshedIntent, gcmAction);
                        } else {
                            // capability call returned error
                            Intent intentError = new Intent(capabilitiesErrorAction);
                            // The error broadcast carries no extras; the error code is then passed
                            // on as in the other requests.
                            sendBroadcast(intentError, gcmAction);
                            reportErrorCode(outcome);
                        }
                } catch (Exception e) {
                        // Unlike the other handlers, the exception path here sends only the
                        // capabilities error broadcast and no general response broadcast.
                        HttpResultHandler.Status outcome = HttpResultHandler.Status.ERROR;
                        outcome.setEnhancedStatus(smsCapabilitiesAction);
                        String gcmAction = AppConstants.getInstance().getComponentAction(ComponentType.BROADCAST);
                        Intent errorIntent = new Intent(capabilitiesErrorAction);
                        sendBroadcast(errorIntent, gcmAction);
                }
        }

        /**
         * Handles error codes that are given to a result.
         * @param outcome result handler
         */
        private void reportErrorCode(Status outcome) {
                // An error code of 0 means there is nothing to report; any other value goes to the
                // data source's handleErrorCode.
                int errorCode = outcome.getErrorCode();
                if (errorCode == 0) {
                        return;
                }

                SmsApplication.getInstance().getDataSource().handleErrorCode(errorCode);
        }

        public static void init() {

    	}

        /**
         * Builds an absolute URI without query parameters
         */
        public URI buildUri(String path) throws URISyntaxException {
                // Passing null params gives an empty query part, so the URI holds only the scheme,
                // host and path.
                return buildUriWithParams(path, null);
        }

        /**
         * Builds an absolute URI with query parameters; a comma separated
         * destination number becomes one parameter per number.
         */
        public final URI buildUriWithParams(String path, ArrayList<NameValuePair> params) throws URISyntaxException {
                // The endpoint name is appended to the subclass's base path exactly as given.
                String prefix = getBasePath();
                String uriPath = prefix.concat(path);
                String scheme = "https";
                String host2 = null;
                String queryPart = null;

                // Parameters are copied into a new list, so the caller's list stays unchanged
                // while destination numbers are expanded.
                List<NameValuePair> queryparams = new ArrayList<NameValuePair>();
                if(params != null) {
                	for (NameValuePair nameValuePair : params) {

                		// The name match ignores case, but each split number is re-added under the
                		// exact name "destinationNumber". For example, "111,222" yields
                		// destinationNumber=111&destinationNumber=222 after encoding. Empty
                		// pieces, as in "111,,222", are kept as empty values.
                		if( nameValuePair.getName().equalsIgnoreCase("destinationNumber") ) {
                			String numbers = nameValuePair.getValue();
                			String[] recipient = numbers.split(",");
                			for (String number : recipient) {
                				queryparams.add(new BasicNameValuePair("destinationNumber",number));
                			}
                		} else {
                    		queryparams.add(nameValuePair);
                		}
                	}
                }
				// format encodes names and values as UTF-8 form data joined with "&"; an empty
				// list gives an empty string.
				queryPart = URLEncodedUtils.format(queryparams, "UTF-8");

                // Debug mode selects getHost and any other mode selects getAltHost; the setting is
                // read from AppConstants on every call.
                boolean primaryHostEnabled = AppConstants.getInstance().isDebugEnabled();
                if(primaryHostEnabled) {
                        host2 = getHost();
                } else {
                        host2 = getAltHost();
                }


                // Port -1 leaves the port out, so the https default applies, and no fragment is
                // added.
                URI uri = URIUtils.createURI(scheme, host2, -1, uriPath, queryPart, null);

                return uri;
        }

        /**
         * Handles the whole sending process of sms which involves Database and http operations
         */
        private void sendSms(Intent actionIntent) {
                AppLogger.logInfo("SMSSendService", "ACTION_SEND_SMS");
                HttpResultHandler.Status status = Status.ERROR;
                // The intent must carry a SmsMultiRecipients under sendSmsExtra. It is used before
                // the try block, so a missing one throws out of this method without any broadcast.
                SmsMultiRecipients sms = actionIntent.getParcelableExtra(sendSmsExtra);
                AppLogger.logError("SMSSendService", "about to send sms: " + sms.toString() );
                boolean isRecommendation = sms.isRecommendation();
                // These thread ids are attached to both the response broadcast and the final sent
                // broadcast.
                long[] threadIds = sms.getRecipientThreadIds();
                Intent broadCastIntent = null;
                try {
                        HttpClient httpClient = HttpClientHolder.getInstance().newBoundClient();
                        StringEntity httpEntity = null;
                        URI uri = null;

                        HttpRequestBase httpRequest = null;

                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        // Recommendations send the settings key as clientType; all other messages
                        // send the account type.
                        if (isRecommendation) {
                                params.add(new BasicNameValuePair("clientType", AppConstants.getInstance().getSettingsKey()));
                        } else {
                                params.add(new BasicNameValuePair("clientType", AppConstants.getInstance().getAccountType()));
                        }


                        // messageType SMS
                        String[] recipients = sms.getRecipientAddresses();
                        // The description supplies the sender number; it and every recipient are
                        // converted to national format before use.
                        String sourceAddress = sms.getDescription();
                        sourceAddress = NumberUtil.formatNational(sourceAddress);
                        recipients = NumberUtil.formatAllNational(recipients);
                        params.add(new BasicNameValuePair("messageType", "SMS"));
                        params.add(new BasicNameValuePair("sourceNumber", sourceAddress));
                        // Recipients are joined with commas here and split again in
                        // buildUriWithParams, giving one destinationNumber parameter per
                        // recipient.
                        params.add(new BasicNameValuePair(
                                        "destinationNumber", TextUtils.join(",",
                                        recipients)));

                        // getTimestamp returns a Long that is unboxed for the comparison, so a
                        // null timestamp throws and ends in the catch block as ERROR. A timestamp
                        // one minute ahead of now adds sendDate; one equal to now does not.
                        Long sendDate = sms.getTimestamp();
                        long currentTime = System.currentTimeMillis();
                        // only a send date in the future is passed on
                        if( sendDate > currentTime) {
                        	params.add(new BasicNameValuePair(
                                    "sendDate", "" + sendDate));	
                        }
                        params.add(new BasicNameValuePair("options",
                                        "SEND_ERROR_NOTIFY_MAIL"));
                        uri = buildUriWithParams("SmsSubmission",params);
                        AppLogger.logError("SMSSendService", "http url: " + uri.toString());
                        // The message text comes from getName and is sent as the UTF-8 string body
                        // of the POST.
                        httpEntity = new StringEntity(sms.getName(), "UTF-8");
                        HttpPost post = new HttpPost(uri);
                        httpRequest = post;

                        httpRequest.addHeader("POST", uri.getPath());
                        httpRequest.addHeader("Host", uri.getHost());
                        // The Content-Type header is taken from the entity, so it states
                        // text/plain with the UTF-8 charset given above.
                        httpRequest.addHeader(httpEntity.getContentType());
                        httpRequest.addHeader("Accept", "application/x-www-form-urlencoded");
                        httpRequest.addHeader("Authorization", "Basic "
                                        + BasicAuth.buildAuthHeader() + "==");
                        httpRequest.addHeader("X-UI-CALLER-IP", NetworkInfo2.getCallerIp());

                        post.setEntity(httpEntity);
                        HttpParams httpParams = new BasicHttpParams();
                        HttpProtocolParamBean paramSet = new HttpProtocolParamBean(httpParams);
                        paramSet.setUseExpectContinue(false);
                        // setParams attaches these params to the post, which turns off the Expect:
                        // 100-continue handshake for it.
                        post.setParams(httpParams);

                        HttpResultHandler resultHandler = new HttpResultHandler();
                        resultHandler.setAuthErrorStatusCode(403);
                        resultHandler.setUiStatus(sendSmsAction);
                        
                        // With debug enabled and the property disable-send-sms set to "true", no
                        // request is made and the result counts as OK. The database update and
                        // broadcasts then behave as for a real send.
                        final boolean simulateSmsSending = (AppConstants.getInstance().isDebugEnabled() && AppConstants.hasPropertyValue(
        						"disable-send-sms", "true") );

    					if (simulateSmsSending) {
    						AppLogger.logVerbose("SMSSendService", ">>> Sending SMS " + actionIntent);
    						status = Status.OK;
    					} else {
                            status = (Status) httpClient.execute(httpRequest, resultHandler);
    					}

                        // The status is tagged with the send action before broadcasting, so
                        // receivers can tell this response apart from those of other requests.
                        status.setEnhancedStatus(sendSmsAction);
                        // Sent with the thread ids, unlike broadcastStatus, which passes null ids.
                        broadcastResponse(status, threadIds);
                        
                        // Only a successful send is reported to the data source through onSmsSent;
                        // a failure passes its error code instead.
                        if(status == HttpResultHandler.Status.OK) {
                        	SmsApplication.getInstance().getDataSource().onSmsSent();
                        } else {
                                reportErrorCode(status);
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                        status = Status.ERROR;
                        status.setEnhancedStatus(sendSmsAction);
                        broadcastResponse(status, threadIds);
                }
                // This sent broadcast goes out after every attempt that reaches this point,
                // successful or not. It carries the thread ids plus the resulting type code.
                broadCastIntent = new Intent(AppConstants.getInstance().getSentAction());
                broadCastIntent.putExtra("BROADCAST_SMS_MESSAGE_SENT.sentSmsId", threadIds);
                Sms.SmsType type = Sms.SmsType.SENT;
                // On failure, a billing error notification may be shown before the stored message
                // is set to FAILED; otherwise the message is set to SENT. The type extra below
                // follows the same choice.
                if (status != HttpResultHandler.Status.OK) {
                        handleBillingError(status);
                        sms.setTypeAndUpdate(this, Sms.SmsType.FAILED);
                        type = Sms.SmsType.FAILED;
                } else {
                	sms.setTypeAndUpdate(this, Sms.SmsType.SENT);
                }
                broadCastIntent.putExtra("BROADCAST_SMS_MESSAGE_SENT.SmsType", type.getCode());
                sendBroadcast(broadCastIntent, AppConstants.getInstance().getComponentAction(ComponentType.BROADCAST));
        }

        /**
         * Packs the Status into one intent with responseAction. responseType is the outcome's enum
         * name, errorCode is the HTTP status code, and errorCodeXUIcode is the numeric error code.
         */
        private void broadcastResponse(Status status, long [] ids) {
        	String responseType = status.getOutcome().name();
        	AppLogger.logVerbose("SMSSendService", "broadcastResponse " + responseType + " ids " + Arrays.toString(ids));
            Intent responseIntent = new Intent();
            responseIntent.setAction(responseAction);
            responseIntent.putExtra("responseType", responseType);
            responseIntent.putExtra("responseBody", status.getBody());
			responseIntent.putExtra("errorCode", status.getHttpStatusCode());
			responseIntent.putExtra("errorMessage", status.getReasonPhrase2());
			responseIntent.putExtra("errorCodeXUI",status.getXUiStatus());
			responseIntent.putExtra("errorCodeXUIcode",status.getErrorCode());
			responseIntent.putExtra("requestType",status.getEnhancedStatus());
			responseIntent.putExtra("responseString",status.toString());
            // When ids is null, as on every call through broadcastStatus, the id extra is left out
            // entirely.
            if (ids != null)
            	responseIntent.putExtra("BROADCAST_SMS_MESSAGE_SENT.sentSmsId", ids);
            // Limited to receivers holding the component action permission, like the other
            // broadcasts of this class.
            sendBroadcast(responseIntent,
                    AppConstants.getInstance().getComponentAction(ComponentType.BROADCAST));
    	}
    	/**
    	 * Used by the requests other than sms sending, which have no message ids to report.
    	 */
    	private void broadcastStatus(Status status) {
			broadcastResponse(status, null);
    	}
}
