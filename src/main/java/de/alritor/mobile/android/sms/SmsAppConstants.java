package de.alritor.mobile.android.sms;

import android.net.Uri;

import app.sms.ui.AppConstants;
import app.sms.ui.ComponentType;

import de.alritor.mobile.android.sms.tools.GmxConstants;

/**
 * This app's values for the library, read from tools.GmxConstants, which holds them for the old API
 * (the getter used is named in each comment).
 */
public class SmsAppConstants extends AppConstants {

	/**
	 * Setting that points every host the app talks to at another server: the base URLs of that server,
	 * one per scheme, separated by spaces (e.g. "http://127.0.0.1:8080 https://127.0.0.1:8443"). Without
	 * it the app's own hosts stay.
	 */
	public static final String SERVICE_HOSTS = "service-hosts";

	private static final GmxConstants APP = new GmxConstants();

	/**
	 * The host (with port) that the setting gives for this scheme, or the given host without the setting.
	 */
	public static String hostFor(String scheme, String host) {
		String hosts = properties.getProperty(SERVICE_HOSTS);
		if (hosts != null) {
			for (String base : hosts.trim().split("\\s+")) {
				Uri uri = Uri.parse(base);
				if (scheme.equals(uri.getScheme())) {
					return uri.getEncodedAuthority();
				}
			}
		}
		return host;
	}

	/**
	 * The URL with its host replaced as the setting says, path and scheme kept.
	 */
	public static String redirect(String url) {
		Uri uri = Uri.parse(url);
		String host = hostFor(uri.getScheme(), null);
		return host == null ? url : uri.buildUpon().encodedAuthority(host).build().toString();
	}

	/**
	 * Creates the constants that SmsApp has injected.
	 */
	public static class Creator implements AppConstants.AppConstantsCreator {
		@Override
		public AppConstants create() {
			return new SmsAppConstants();
		}
	}

	/**
	 * Prefix of the provider authorities (PROVIDER_AUTH_BASE).
	 */
	@Override
	public String getLogTag() {
		return APP.getProviderAuthBase();
	}

	/**
	 * Base of the providers' MIME types (MIME_BASE).
	 */
	@Override
	public String getTypeName() {
		return APP.getProviderMimeBase();
	}

	/**
	 * Page to recharge the account (WEB_CENT_URL, getRechargeAccountWebUrl).
	 */
	@Override
	public String getProviderAuthority() {
		return APP.getRechargeAccountWebUrl();
	}

	/**
	 * Client type of SMS and free messages (getServiceClientTypeBrand).
	 */
	@Override
	public String getAccountType() {
		return APP.getServiceClientTypeBrand();
	}

	/**
	 * Client type of the number verification (getServiceClientTypeBrandNS).
	 */
	@Override
	public String getAppId() {
		return APP.getServiceClientTypeBrandNS();
	}

	/**
	 * Client type of a recommendation SMS (getServiceClientTypeBrandViral).
	 */
	@Override
	public String getSettingsKey() {
		return APP.getServiceClientTypeBrandViral();
	}

	/**
	 * Login token service, live (SERVICE_HOST_LOGINTOKENSERVICE_LIVE).
	 */
	@Override
	protected String getStatusTitleOn() {
		return redirect(APP.getServiceHostLTSLive());
	}

	/**
	 * Login token service, test (SERVICE_HOST_LOGINTOKENSERVICE_TEST).
	 */
	@Override
	protected String getStatusTitleOff() {
		return redirect(APP.getServiceHostLTSTest());
	}

	/**
	 * Token login service, live (SERVICE_HOST_USERAUTHENTICATIONSERVICE_LIVE).
	 */
	@Override
	protected String getStatusBodyOn() {
		return redirect(APP.getServiceHostUASLive());
	}

	/**
	 * Token login service, test (SERVICE_HOST_USERAUTHENTICATIONSERVICE_TEST).
	 */
	@Override
	protected String getStatusBodyOff() {
		return redirect(APP.getServiceHostUASTest());
	}

	/**
	 * Service id sent at token login, live (getServiceIdLive).
	 */
	@Override
	protected String getStatusIconOn() {
		return APP.getServiceIdLive();
	}

	/**
	 * Service id sent at token login, pre-live (getServiceIdPreLive).
	 */
	@Override
	protected String getStatusIconOff() {
		return APP.getServiceIdPreLive();
	}

	/**
	 * Login client type (getServiceLoginClientType).
	 */
	@Override
	public String getFileName() {
		return APP.getServiceLoginClientType();
	}

	/**
	 * Prefix of the login identifier (getServiceUrnIdentifier).
	 */
	@Override
	public String getTableName() {
		return APP.getServiceUrnIdentifier();
	}

	/**
	 * Prefix of the login token (getServiceUrnToken).
	 */
	@Override
	public String getLegacyId() {
		return APP.getServiceUrnToken();
	}

	/**
	 * Only broadcasts have a permission (getPermission); every other type gives null.
	 */
	@Override
	public String getComponentAction(ComponentType type) {
		return type == ComponentType.BROADCAST ? Manifest.permission.BROADCAST : null;
	}

	/**
	 * Imprint page (URL_ABOUT).
	 */
	@Override
	public String getReceivedAction() {
		return APP.getUrlAbout();
	}

	/**
	 * Page to add payment data (URL_BANKDATA).
	 */
	@Override
	public String getFailedAction() {
		return APP.getUrlBankdata();
	}

	/**
	 * Help (URL_HELP).
	 */
	@Override
	public String getDeliveryAction() {
		return APP.getUrlHelp();
	}

	/**
	 * Support page (URL_SUPPORT).
	 */
	@Override
	public String getReadAction() {
		return APP.getUrlSupport();
	}

	/**
	 * The update check is on (isAppUpdateEnabled).
	 */
	@Override
	public boolean isPremium() {
		return APP.isAppUpdateEnabled();
	}

	/**
	 * Menu titles get their colour fixed (isFixMenuHardwareKeyTextColor).
	 */
	@Override
	public boolean isTablet() {
		return APP.isFixMenuHardwareKeyTextColor();
	}

	/**
	 * Update check interval, 5 days (APP_UPDATE_CHECK_INTERVAL).
	 */
	@Override
	public long getDelayMillis() {
		return APP.getAppUpdateCheckInterval();
	}

	/**
	 * Retry after a failed update check, 1 hour (APP_UPDATE_FAIL_TIMEOUT).
	 */
	@Override
	public long getTimeoutMillis() {
		return APP.getAppUpdateFailTimeout();
	}

	/**
	 * Update information (APP_UPDATE_URL).
	 */
	@Override
	public String getPreferencesName() {
		return redirect(APP.getAppUpdateUrl());
	}

	/**
	 * Crash report key (CRITTERCISM_APP_ID, a placeholder); null would turn reporting off.
	 */
	@Override
	public String getDatabaseName() {
		return APP.getCrittercismAppId();
	}

	/**
	 * Push sender ids (GCM_SENDER_IDS, placeholders).
	 */
	@Override
	public String[] getPermissions() {
		return APP.getGCMSenderId();
	}

	/**
	 * Base of the app's actions and extras (INTENT_BASE).
	 */
	@Override
	public String getAppPrefix() {
		return APP.getIntentBase();
	}

	/**
	 * App version in the User-Agent (APP_VERSION).
	 */
	@Override
	public String getMmsc() {
		return APP.getAppVersion();
	}

	/**
	 * DebugBuild in the User-Agent; hard-coded off (getBuildConfigDebug).
	 */
	@Override
	public boolean isMmsEnabled() {
		return APP.getBuildConfigDebug();
	}

	/**
	 * App name in the User-Agent (getAppName).
	 */
	@Override
	public String getUserAgent() {
		return APP.getAppName();
	}

	/**
	 * Value of the X-UI-APP header (HEADER_X_UI_APP_VAL).
	 */
	@Override
	public String getUaProfileUrl() {
		return APP.getHeaderValue_X_UI_APP();
	}
}
