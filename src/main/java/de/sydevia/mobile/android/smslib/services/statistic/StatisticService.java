/*
 * Sends one statistics hit as an HTTPS GET for each ACTION_STATISTICS intent, each on a new
 * thread, and stops once no request is left running. onStart raises a counter and records the
 * latest start id under the service lock. Each worker lowers the counter when it ends and calls
 * stopSelf with that id when the counter reaches zero. call builds the query from intent extras: a
 * hashed user id, a timestamp, the provider, and optional user level, SMS, tweet and error values.
 * Subclasses supply the host, path and provider.
 */
package de.sydevia.mobile.android.smslib.services.statistic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.GMXHttpRequestRetryHandler;
import de.sydevia.mobile.android.smslib.services.GMXResponseHandler;
import de.sydevia.mobile.android.smslib.services.HttpClientHolder;
import de.sydevia.mobile.android.smslib.util.Data;
import android.util.Log;
import app.contacts2.NetworkInfo2;
import app.messaging.notify.BasicAuth;

import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParamBean;

/**
 * Service for creating statistics. Each request is sent on its own thread.
 */
public abstract class StatisticService extends Service {
	
	private static final boolean DEBUG = false;

    public static String TAG="StatisticService";

    /**
     * Null until initConstants runs, which the constructor does.
     */
    public static String ACTION_STATISTICS;
	
	private Data data;

	// Requests still running, and the start id of the most recent start.
	private int runningRequests;
	/**
	 * stopSelf(int) with the latest start id does nothing if a newer start has arrived since, so a
	 * late start is not cut off.
	 */
	private int lastStartId;

	
	abstract public String getProvider();
	abstract public String getBaseHost();
	abstract public String getBaseSuffix();


    //define some param constants
    public static final String UserName="email";
    /**
     * Each optional value is read as an intent extra and sent as a query parameter under the same
     * name, while "email" is only read and never sent.
     */
    public static final String UserLevel="smsapp_ul";
    public static final String UserLevel_Free="0";
    public static final String UserLevel_Plus="1";
    public static final String UserLevel_Pro="2";
    public static final String UserLevel_Comfort="3";
    public static final String UserLevel_Top="4";
    public static final String Label_SendSMS="smsapp_sms";
    public static final String send="1";
    public static final String notsend="0";
    public static final String Label_Error="smsapp_errid";
    public static final String Label_SendTweet="smsapp_twitter";
    public static final String Page="page";//append section.page.pi
    public static final String Page_slogan="slogan";
    public static final String Page_startup="startup";
    public static final String Page_sent="sent";
    public static final String Page_error="error";

    public StatisticService(){
        StatisticService.initConstants();
    }

    public static void initConstants() {
        ACTION_STATISTICS = ApplicationConstants.getInstance().getIntentActionBase()+"STATISTICS";
    }

    /* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		data = Data.getInstance();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// A null intent carries no hit, so the service stops at once.
		if (intent==null)
			stopSelf();
		else{
			final Intent intent_=intent;
			synchronized (this) {
				// The counter is raised on the calling thread before the worker starts, so an
				// earlier worker that finishes first cannot see zero while this request is still
				// pending.
				runningRequests++;
				lastStartId = startId;
			}
			Runnable run = new Runnable() {
				public void run() {
					String action = intent_.getAction();
					// Intents with any other action still lower the counter below.
					if (action.equals(ACTION_STATISTICS)){
						call(intent_);
					}
					// The service stops only after the last running request finishes.
					synchronized (StatisticService.this) {
						if (--runningRequests == 0)
							StatisticService.this.stopSelf(lastStartId);
					}
				}
			};
			Thread t = new Thread(run);
			t.start();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}	
	
	private void call(Intent intent){	
		Log.d(TAG,"stats called with "+intent);
		URI uri;
		String sectionAndPage="mobile.smsappa.pi."+intent.getStringExtra(Page);
		String HOST = getBaseHost();
		String SUFFIX = getBaseSuffix();
		String OD_BRAND=getProvider();

		List<NameValuePair> parameter = new ArrayList<NameValuePair>();
		
		/**
		 * The user id is the md5 hash of the lowercase email,
		 * the email is passed in the extra "email".
		 */
		String userid = intent.getStringExtra(UserName);

         // The email is lowercased and hashed, giving user_id "msa.def." plus the hash and m_hs as
         // the hash; with no email both are "undef" forms; if MD5 is unavailable neither parameter
         // is added.
         if( userid != null ){
             try {
            	 String md5=getMD5(userid.toLowerCase());

                 String userid_value="msa.def."+md5;
                 parameter.add(new BasicNameValuePair("user_id",userid_value));
                 parameter.add(new BasicNameValuePair("m_hs", md5));

             } catch (NoSuchAlgorithmException e) {
             }
         } else {
        	 String userid_value="msa.undef";
             parameter.add(new BasicNameValuePair("user_id",userid_value));
             parameter.add(new BasicNameValuePair("m_hs","undef"));
         }
		
		// Milliseconds since the epoch.
		parameter.add(new BasicNameValuePair("gmx_utc", String.valueOf(System.currentTimeMillis())));
		parameter.add(new BasicNameValuePair("od_brand", OD_BRAND));
        String userlevel=intent.getStringExtra(UserLevel);
        if (userlevel!=null)
            parameter.add(new BasicNameValuePair(UserLevel, userlevel));
        
        String sendsms=intent.getStringExtra(Label_SendSMS);
        if (sendsms!=null)
            parameter.add(new BasicNameValuePair(Label_SendSMS, sendsms));
        
        String sendtweet=intent.getStringExtra(Label_SendTweet);
        if (sendtweet!=null)
            parameter.add(new BasicNameValuePair(Label_SendTweet, sendtweet));
        
        // -1 marks an absent extra, so an error code of -1 itself is never sent.
        int error=intent.getIntExtra(Label_Error,-1);
        if (error!=-1)
            parameter.add(new BasicNameValuePair(Label_Error, String.valueOf(error)));

		try {
            // The section and page string goes first without encoding, then "&" and the encoded
            // pairs, for example "mobile.smsappa.pi.sent&user_id=…"; if the URI cannot be built
            // the hit is dropped.
            uri= URIUtils.createURI("https", HOST, -1, SUFFIX, sectionAndPage+"&"+ URLEncodedUtils.format(parameter, "UTF-8"), null);
		} catch(URISyntaxException e) {
			return;
		}

		Log.d(TAG,"stats URI is " + uri);
		try {
			HttpGet get = new HttpGet(uri);
			get.addHeader("User-Agent", HttpClientHolder.getInstance().getUserAgent());
			get.addHeader("GET", uri.getPath());
			get.addHeader("Host", uri.getHost());
			get.addHeader("Accept", "application/x-www-form-urlencoded");
			get.addHeader("Authorization", "Basic "+BasicAuth.buildAuthHeader()+"==");
			get.addHeader("X-UI-CALLER-IP", NetworkInfo2.getLocalIpAddress());
			
			// Each hit gets its own client with expect-continue turned off, and the finally block
			// shuts its connection manager down even when execute throws.
			HttpParams params = new BasicHttpParams();
			HttpProtocolParamBean paramsBean = new HttpProtocolParamBean(params);
			paramsBean.setUseExpectContinue(false);
			DefaultHttpClient client = new DefaultHttpClient(params);
			HttpRequestRetryHandler myRetryHandler = new GMXHttpRequestRetryHandler();
			client.setHttpRequestRetryHandler(myRetryHandler);

			GMXResponseHandler handler = new GMXResponseHandler();
			try {
				client.execute(get, handler);
				Log.d(TAG,"stats sent ok");
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
		catch(Exception e) {
			// Failures are only logged, so the worker goes on to lower the request counter.
			Log.w(TAG,"exception on accessing "+ uri, e);
		}
	}

    private static String getMD5(String userid) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance( "MD5" );
        // getBytes uses the platform's default charset.
        byte[] input = userid.getBytes();
        digest.update( input, 0, input.length );
        BigInteger number = new BigInteger( 1, digest.digest());
        // The positive BigInteger is zero-padded to 32 hex digits, so a digest that starts with
        // zero bytes keeps its full length.
        return String.format("%1$032x", number);

    }

}
