/*
 * An Android service that sends one statistics HTTP GET for each start intent, each on its own
 * thread, and stops itself once all of them have finished. onStart counts running tasks and
 * records the latest start id under the service's lock. StatisticTask then calls sendStatistics,
 * lowers the count and stops the service with that start id when the count reaches zero.
 * sendStatistics builds query parameters from the intent extras, hashes an optional e-mail address
 * with MD5 and sends the request through a fresh HTTP client. Subclasses supply the host, path and
 * brand.
 */
package de.sydevia.mobile.android.smslib.services.statistics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.sms.ui.AppConstants;
import app.messaging.notify.AbstractContactResolver;
import app.messaging.notify.AppLogger;
import app.messaging.notify.BasicAuth;
import app.contacts2.NetworkInfo2;
import app.http.HttpClientHolder;
import de.sydevia.mobile.android.smslib.services.HttpResultHandler;
import de.sydevia.mobile.android.smslib.services.RetryHandler;

import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParamBean;

/**
 * Service that sends statistic data as an HTTP request.
 */
public abstract class StatisticService extends Service {
    public static String tag = "StatisticService";

    /**
     * Stays null until initAction runs, which the constructor does. StatisticTask sends only for
     * intents with this exact action.
     */
    public static String statisticsAction;

    private AbstractContactResolver config;

    // Requests still running, and the start id of the most recent start.
    int runningTasks;
    /**
     * stopSelf(int) stops the service only if this is still the newest start id. A start that
     * arrives later therefore keeps the service alive.
     */
    int lastStartId;

    /**
     * Returns the digest as lowercase hex. getBytes uses the platform default charset.
     */
    private static String md5(String value) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest
                .getInstance("MD5");
        byte[] bytes = value.getBytes();
        messageDigest.update(bytes, 0, bytes.length);
        // BigInteger(1, ...) reads the digest as a positive number. If it starts with zero bytes,
        // it prints as fewer than 32 hex digits, and the width of 32 pads it back with leading
        // zeros.
        return String.format("%1$032x", new BigInteger(1,
                messageDigest.digest()));
    }

    // binding is not supported
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public StatisticService() {
        initAction();
    }

    /**
     * @see Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        config = AbstractContactResolver.getInstance();
    }

    /**
     * @see Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * @see Service#onStart(Intent, int)
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A null intent has nothing to send, so the service stops right away without counting a
        // task.
        if (intent == null) {
            stopSelf();
            return;
        }
        // This is the same lock StatisticTask uses when it counts down, so the increment and the
        // stop check never interleave.
        synchronized (this) {
            runningTasks++;
            lastStartId = startId;
        }
        Runnable sendTask = new StatisticTask(this, intent);
        // Each start gets its own thread, which keeps the network call off the main thread.
        new Thread(sendTask).start();
    }

    /**
     * Processes an intent.
     * 
     * @param intent
     *            Intent to process. never null.
     */
    void sendStatistics(final Intent intent) {
        HttpGet get;
        URI uri;
        AppLogger.logVerbose(tag, "stats called with " + intent);
        // If the "page" extra is missing, string concatenation yields "mobile.smsappa.pi.null".
        // This id is put into the query without URL-encoding.
        final String externalId = "mobile.smsappa.pi." + intent
                .getStringExtra("page");
        final String statHost = this.getHost();
        final String statPath = this.getPath();
        final String odBrand = getBrand();
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        final String md5Hash;
        final String email = intent.getStringExtra("email");
        if (email != null) {
            try {
                // The address is lowercased first, so addresses that differ only in case hash to
                // the same value. If MD5 is unavailable, neither user_id nor m_hs is added.
                md5Hash = md5(email.toLowerCase());
                params.add(new BasicNameValuePair("user_id",
                        "msa.def." + md5Hash));
                params.add(new BasicNameValuePair("m_hs", md5Hash));
            } catch (NoSuchAlgorithmException e) {
            }
        } else {
            params.add(new BasicNameValuePair("user_id", "msa.undef"));
            params.add(new BasicNameValuePair("m_hs", "undef"));
        }
        // The current time in milliseconds since the epoch.
        params.add(new BasicNameValuePair("gmx_utc", String.valueOf(System
                .currentTimeMillis())));
        params.add(new BasicNameValuePair("od_brand", odBrand));
        final String smsappUl = intent.getStringExtra("smsapp_ul");
        if (smsappUl != null) {
            params.add(new BasicNameValuePair("smsapp_ul", smsappUl));
        }
        final String smsappSms = intent.getStringExtra("smsapp_sms");
        if (smsappSms != null) {
            params.add(new BasicNameValuePair("smsapp_sms", smsappSms));
        }
        final String smsappTwitter = intent.getStringExtra("smsapp_twitter");
        if (smsappTwitter != null) {
            params.add(new BasicNameValuePair("smsapp_twitter", smsappTwitter));
        }
        // -1 means the extra is absent. As a result, an error id that really is -1 is never sent.
        final int smsappErrid = intent.getIntExtra("smsapp_errid", -1);
        if (smsappErrid != -1) {
            params.add(new BasicNameValuePair("smsapp_errid", String
                    .valueOf(smsappErrid)));
        }
        try {
            // Port -1 selects the scheme's default port. The query is the external id, then "&",
            // then the encoded parameters. For example, page "home" with no e-mail gives
            // "mobile.smsappa.pi.home&user_id=msa.undef&m_hs=undef&gmx_utc=...". If the URI cannot
            // be built, nothing is sent.
            uri = URIUtils.createURI("http", statHost, -1, statPath, externalId
                    + "&" + URLEncodedUtils.format(params, "UTF-8"), null);
        } catch (URISyntaxException e) {
            return;
        }
        AppLogger.logVerbose(tag, "stats URI is " + uri);
        try {
            get = new HttpGet(uri);
            get.addHeader("User-Agent", HttpClientHolder.getInstance()
                    .getUserAgent());
            get.addHeader("GET", uri.getPath());
            get
                    .addHeader("Host", uri.getHost());
            get.addHeader("Accept", "application/x-www-form-urlencoded");
            get.addHeader("Authorization", "Basic "
                    + BasicAuth.buildAuthHeader() + "==");
            get.addHeader("X-UI-CALLER-IP",
                    NetworkInfo2.getLocalIpAddress());
            // Every call builds its own client, with expect-continue turned off and RetryHandler
            // deciding on retries, so no connection state carries over between sends.
            HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParamBean paramsBean = new HttpProtocolParamBean(
                    httpParams);
            paramsBean.setUseExpectContinue(false);
            final DefaultHttpClient httpClient = new DefaultHttpClient(
                    httpParams);
            httpClient.setHttpRequestRetryHandler(new RetryHandler());
            try {
                httpClient.execute(get, new HttpResultHandler());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            AppLogger.logVerbose(tag, "stats sent ok");
        } catch (Exception e) {
            AppLogger.logInfoWithError2(tag, "exception on accessing " + uri, e);
            return;
        }
    }

    public static void initAction() {
        statisticsAction = AppConstants.getInstance().getActionPrefix()
                + "STATISTICS";
    }

    /**
     * The host name put into the statistics URI. getPath and getBrand supply the path and the
     * od_brand value in the same way.
     */
    public abstract String getHost();

    public abstract String getPath();

    public abstract String getBrand();
}
