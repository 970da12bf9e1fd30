package de.alritor.mobile.android.sms;

import app.sms.ui.AppConstants;
import app.sms.ui.ComponentType;
import app.sms.ui.SmsApplication;

/**
 * This app's values for the library. Each literal is the value tools.GmxConstants holds for the old
 * API (named in the comment); that class is not in the build, so the values are copied.
 */
public class SmsAppConstants extends AppConstants {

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
		return "de.alritor.mobile.android.sms.provider";
	}

	/**
	 * Base of the providers' MIME types (MIME_BASE).
	 */
	@Override
	public String getTypeName() {
		return "vnd.gmx.mobile.android";
	}

	/**
	 * Page to recharge the account (WEB_CENT_URL, getRechargeAccountWebUrl).
	 */
	@Override
	public String getProviderAuthority() {
		return "https://gmx.net/";
	}

	/**
	 * Client type of SMS and free messages (VAL_CLIENTTYPE_GMX).
	 */
	@Override
	public String getAccountType() {
		return "GMX_ANDROID";
	}

	/**
	 * Client type of the number verification (VAL_CLIENTTYPE_GMX_NS).
	 */
	@Override
	public String getAppId() {
		return "GMX_ANDROID_NS";
	}

	/**
	 * Client type of a recommendation SMS (VAL_CLIENTTYPE_GMX_VIRAL).
	 */
	@Override
	public String getSettingsKey() {
		return "GMX_VIRAL_FM";
	}

	/**
	 * Login token service, live (SERVICE_HOST_LOGINTOKENSERVICE_LIVE).
	 */
	@Override
	protected String getStatusTitleOn() {
		return "https://lts.gmx.net/logintokenserver-1.1";
	}

	/**
	 * Login token service, test (SERVICE_HOST_LOGINTOKENSERVICE_TEST).
	 */
	@Override
	protected String getStatusTitleOff() {
		return "https://lts.gmx.net/logintokenserver-1.1";
	}

	/**
	 * Token login service, live (SERVICE_HOST_USERAUTHENTICATIONSERVICE_LIVE).
	 */
	@Override
	protected String getStatusBodyOn() {
		return "https://uas2.uilogin.de";
	}

	/**
	 * Token login service, test (SERVICE_HOST_USERAUTHENTICATIONSERVICE_TEST).
	 */
	@Override
	protected String getStatusBodyOff() {
		return "https://uas-pre.gmx.net";
	}

	/**
	 * Service id sent at token login, live (getServiceIdLive).
	 */
	@Override
	protected String getStatusIconOn() {
		return "freemessage.gmxnet.live";
	}

	/**
	 * Service id sent at token login, pre-live (getServiceIdPreLive).
	 */
	@Override
	protected String getStatusIconOff() {
		return "freemessage.gmxnet.prelive";
	}

	/**
	 * Login client type (getServiceLoginClientType).
	 */
	@Override
	public String getFileName() {
		return "freemessage";
	}

	/**
	 * Prefix of the login identifier (getServiceUrnIdentifier).
	 */
	@Override
	public String getTableName() {
		return "urn:identifier:mailto:";
	}

	/**
	 * Prefix of the login token (getServiceUrnToken).
	 */
	@Override
	public String getLegacyId() {
		return "urn:token:freemessage:";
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
		return "http://www.gmx.net/impressum/";
	}

	/**
	 * Page to add payment data (URL_BANKDATA).
	 */
	@Override
	public String getFailedAction() {
		return "https://gmx.net/";
	}

	/**
	 * Help (URL_HELP).
	 */
	@Override
	public String getDeliveryAction() {
		return "help://de.alritor.mobile.android.sms";
	}

	/**
	 * Support page (URL_SUPPORT).
	 */
	@Override
	public String getReadAction() {
		return "http://service.gmx.net/de/cgi/g.fcgi/support";
	}

	/**
	 * The update check is on (isAppUpdateEnabled).
	 */
	@Override
	public boolean isPremium() {
		return true;
	}

	/**
	 * Menu titles get their colour fixed (isFixMenuHardwareKeyTextColor).
	 */
	@Override
	public boolean isTablet() {
		return true;
	}

	/**
	 * Update check interval, 5 days (APP_UPDATE_CHECK_INTERVAL).
	 */
	@Override
	public long getDelayMillis() {
		return 432000000L;
	}

	/**
	 * Retry after a failed update check, 1 hour (APP_UPDATE_FAIL_TIMEOUT).
	 */
	@Override
	public long getTimeoutMillis() {
		return 3600000L;
	}

	/**
	 * Update information (APP_UPDATE_URL).
	 */
	@Override
	public String getPreferencesName() {
		return "http://dl.web.de/Android_SMS/gmx/forced_update_de.json";
	}

	/**
	 * Crash report key (CRITTERCISM_APP_ID, a placeholder); null would turn reporting off.
	 */
	@Override
	public String getDatabaseName() {
		return "YOUR_CRITTERCISM_APP_ID";
	}

	/**
	 * Push sender ids (GCM_SENDER_IDS, placeholders).
	 */
	@Override
	public String[] getPermissions() {
		return new String[] { "YOUR_GCM_SENDER_ID_1", "YOUR_GCM_SENDER_ID_2" };
	}

	/**
	 * Base of the app's actions and extras (INTENT_BASE).
	 */
	@Override
	public String getAppPrefix() {
		return "de.alritor.intent";
	}

	/**
	 * App version in the User-Agent (APP_VERSION).
	 */
	@Override
	public String getMmsc() {
		return "2.5.3";
	}

	/**
	 * DebugBuild in the User-Agent; hard-coded off (getBuildConfigDebug).
	 */
	@Override
	public boolean isMmsEnabled() {
		return false;
	}

	/**
	 * App name in the User-Agent (APP_NAME there): the app's label, so no product name is written here.
	 */
	@Override
	public String getUserAgent() {
		SmsApplication app = SmsApplication.getInstance();
		return app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
	}

	/**
	 * Value of the X-UI-APP header (HEADER_X_UI_APP_VAL).
	 */
	@Override
	public String getUaProfileUrl() {
		return "GmxFreeMessageAndroid/2.5.3";
	}
}
