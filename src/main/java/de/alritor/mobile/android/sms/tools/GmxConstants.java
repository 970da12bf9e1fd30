/*
 * Supplies the GMX brand's values to the shared ApplicationConstants base. These cover app name
 * and version, info and help URLs, live and test hosts for the service, login token and user
 * authentication endpoints, client type strings, content provider, MIME and intent bases, push
 * sender IDs and app update settings. Except for getPermission, each override returns a fixed
 * literal. Both the live and test variants are supplied, and choosing between them is left to the
 * callers.
 */
package de.alritor.mobile.android.sms.tools;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.app.ApplicationPermission;

public class GmxConstants extends ApplicationConstants {
	/**
	 * The header value embeds the version string, so it must change together with APP_VERSION.
	 */
	private static final String HEADER_X_UI_APP_VAL = "GmxFreeMessageAndroid/2.5.3";
	public static final String APP_VERSION = "2.5.3";
	public static final String APP_NAME = "GMX SMS";
	private static final String URL_ABOUT = "http://www.gmx.net/impressum/";
	private static final String URL_BANKDATA = "https://gmx.net/";
	private static final String URL_HELP = "help://de.alritor.mobile.android.sms";
	private static final String URL_SUPPORT = "http://service.gmx.net/de/cgi/g.fcgi/support";
	public static final String APP_TERMS_URI = "file:///android_asset/GMX_AGB.html";
	private static final String INTENT_BASE = "de.alritor.intent";
	private static final String SERVICE_BASE_HOST_LIVE = "https://umspre02.web.de";
	private static final String SERVICE_BASE_HOST_TEST = "https://pre.hsp.gmx.net/http-service-proxy1/service";
	/**
	 * The login token service uses the same host for live and test, so both modes reach one
	 * server.
	 */
	private static final String SERVICE_HOST_LOGINTOKENSERVICE_LIVE = "https://lts.gmx.net/logintokenserver-1.1";
	private static final String SERVICE_HOST_LOGINTOKENSERVICE_TEST = "https://lts.gmx.net/logintokenserver-1.1";
	/**
	 * Unlike the login token service, user authentication has separate live and test hosts.
	 */
	private static final String SERVICE_HOST_USERAUTHENTICATIONSERVICE_LIVE = "https://uas2.uilogin.de";
	private static final String SERVICE_HOST_USERAUTHENTICATIONSERVICE_TEST = "https://uas-pre.gmx.net";
	private static final String PROVIDER_AUTH_BASE = "de.alritor.mobile.android.sms.provider";
	private static final String MIME_BASE = "vnd.gmx.mobile.android";
	private static final String VAL_CLIENTTYPE_GMX = "GMX_ANDROID";
	private static final String VAL_CLIENTTYPE_GMX_NS = "GMX_ANDROID_NS";
	private static final String VAL_CLIENTTYPE_GMX_VIRAL = "GMX_VIRAL_FM";
	private static final String WEB_CENT_URL = "https://gmx.net/";
	private static final String[] GCM_SENDER_IDS = { "YOUR_GCM_SENDER_ID_1",
			"YOUR_GCM_SENDER_ID_2" };
	/**
	 * 5 × 24 × 3,600,000 ms = 432,000,000 ms. The fail timeout below is 3,600,000 ms.
	 */
	private static final long APP_UPDATE_CHECK_INTERVAL = 432000000l; // 5 Days
	private static final long APP_UPDATE_FAIL_TIMEOUT = 3600000l; // 1 hour
	private static final String APP_UPDATE_URL = "http://dl.web.de/Android_SMS/gmx/forced_update_de.json";
	private static final String CRITTERCISM_APP_ID = "YOUR_CRITTERCISM_APP_ID";

	@Override
	public boolean isFixMenuHardwareKeyTextColor() {
		return true;
	}

	/**
	 * Reports non-debug unconditionally, whatever the build type.
	 */
	@Override
	public boolean getBuildConfigDebug() {
		return false;
	}

	@Override
	public String getCrittercismAppId() {
		return CRITTERCISM_APP_ID;
	}

	@Override
	public String getAppName() {
		return APP_NAME;
	}

	@Override
	public String getAppVersion() {
		return APP_VERSION;
	}

	@Override
	public String getUrlAbout() {
		return URL_ABOUT;
	}

	@Override
	public String getUrlBankdata() {
		return URL_BANKDATA;
	}

	@Override
	public String getUrlHelp() {
		return URL_HELP;
	}

	@Override
	public String getUrlSupport() {
		return URL_SUPPORT;
	}

	@Override
	public String getUrlAppTerms() {
		return APP_TERMS_URI;
	}

	@Override
	protected String getServiceBaseHostLive() {
		return SERVICE_BASE_HOST_LIVE;
	}

	@Override
	protected String getServiceBaseHostTest() {
		return SERVICE_BASE_HOST_TEST;
	}

	@Override
	public String getServiceHostLTSLive() {
		return SERVICE_HOST_LOGINTOKENSERVICE_LIVE;
	}

	@Override
	public String getServiceHostLTSTest() {
		return SERVICE_HOST_LOGINTOKENSERVICE_TEST;
	}

	@Override
	public String getServiceHostUASLive() {
		return SERVICE_HOST_USERAUTHENTICATIONSERVICE_LIVE;
	}

	@Override
	public String getServiceHostUASTest() {
		return SERVICE_HOST_USERAUTHENTICATIONSERVICE_TEST;
	}

	/**
	 * Login client type and URN prefixes for the authentication services. The identifier prefix
	 * uses the mailto scheme, and the token prefix names the same "freemessage" client type.
	 */
	@Override
	public String getServiceLoginClientType() {
		return "freemessage";
	}

	@Override
	public String getServiceUrnIdentifier() {
		return "urn:identifier:mailto:";
	}

	@Override
	public String getServiceUrnToken() {
		return "urn:token:freemessage:";
	}

	@Override
	public String getHeaderValue_X_UI_APP() {
		return HEADER_X_UI_APP_VAL;
	}

	@Override
	public String[] getGCMSenderId() {
		return GCM_SENDER_IDS;
	}

	/**
	 * Only BROADCAST maps to a permission name. Every other permission type yields null, so
	 * callers must expect null.
	 */
	@Override
	public String getPermission(ApplicationPermission type) {
		final String retval;
		switch (type) {
		case BROADCAST:
			retval = "de.alritor.mobile.android.sms.permission.BROADCAST";
			break;
		default:
			retval = null;
		}
		return retval;
	}

	@Override
	public String getIntentBase() {
		return INTENT_BASE;
	}

	@Override
	public String getProviderAuthBase() {
		return PROVIDER_AUTH_BASE;
	}

	@Override
	public String getProviderMimeBase() {
		return MIME_BASE;
	}

	@Override
	public String getServiceClientTypeBrand() {
		return VAL_CLIENTTYPE_GMX;
	}

	@Override
	public String getServiceClientTypeBrandNS() {
		return VAL_CLIENTTYPE_GMX_NS;
	}

	@Override
	public String getServiceClientTypeBrandViral() {
		return VAL_CLIENTTYPE_GMX_VIRAL;
	}

	/**
	 * The live and pre-live service IDs differ only in their last segment.
	 */
	@Override
	public String getServiceIdLive() {
		return "freemessage.gmxnet.live";
	}

	@Override
	public String getServiceIdPreLive() {
		return "freemessage.gmxnet.prelive";
	}

	@Override
	public String getRechargeAccountWebUrl() {
		return WEB_CENT_URL;
	}

	/**
	 * Update checks are on. The URL, interval and fail timeout below apply together, with both
	 * durations in milliseconds.
	 */
	@Override
	public boolean isAppUpdateEnabled() {
		return true;
	}

	@Override
	public String getAppUpdateUrl() {
		return APP_UPDATE_URL;
	}

	@Override
	public long getAppUpdateCheckInterval() {
		return APP_UPDATE_CHECK_INTERVAL;
	}

	@Override
	public long getAppUpdateFailTimeout() {
		return APP_UPDATE_FAIL_TIMEOUT;
	}
}
