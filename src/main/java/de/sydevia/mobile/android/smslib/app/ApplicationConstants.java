/*
 * Holds the app-wide settings for the SMS library. One injected subclass instance supplies
 * app-specific values through abstract methods. This base class derives intent names, provider
 * MIME prefixes, storage paths and live-or-test service endpoints from those values. Callers must
 * call inject before getInstance, which otherwise throws an Error. The production, debug and
 * live-service flags and the debug properties are static, so every instance shares them and they
 * survive replacing the injected singleton. The string constant groups define push payload keys,
 * debug property names and broadcast extras.
 */
package de.sydevia.mobile.android.smslib.app;

import android.net.Uri;
import android.os.Environment;

import de.sydevia.mobile.android.smslib.R;
import android.util.Log;

import java.io.File;
import java.util.Properties;

/**
 * class containing some basic / generic constants 
 * every app needs like key and intent values, 
 * plus some default values like urls.
 * definitions of some const values can 
 * be overwritten by the derived class 
 * 
 */
public abstract class ApplicationConstants {

	private static final String TAG = "ApplicationConstants";

	/**
	 * Set only by inject; it stays null until then, and a later inject replaces it.
	 */
	private static ApplicationConstants singleton;

	/**
	 * Protected so only subclasses can be built; the instance then reaches the class through
	 * inject.
	 */
	protected ApplicationConstants() {}

	public static ApplicationConstants getInstance() {
		if (singleton == null)
			throw new Error("You need to inject your implementation of ApplicationConstants by calling ApplicationConstants.inject(ApplicationConstantsCreator)");
		return singleton;
	}

	/**
	 * Lets a caller defer construction: inject(creator) calls create once and injects the result.
	 */
	public interface ApplicationConstantsCreator {
		public ApplicationConstants create();
	}

	public static void inject(ApplicationConstantsCreator dependencyInjector) {
		inject(dependencyInjector.create());
	}

	/**
	 * Stores the instance before calling onInjected, so the hook can already use getInstance. A
	 * null argument sets the field to null and then fails with NullPointerException at the log
	 * call.
	 */
	public static void inject(ApplicationConstants applicationConstants) {
		singleton = applicationConstants;
		Log.d(TAG, "Injected " + singleton.getClass().getSimpleName());
		singleton.onInjected();
	}

	/**
	 * Hook run right after injection; empty by default, for subclasses to override.
	 */
	public void onInjected() {}

	public abstract String getPermission(ApplicationPermission type);

	/**
	 * True only when the stored value equals value exactly; an absent key compares the default ""
	 * instead. With backend=test loaded, isDebug("backend","test") is true and
	 * isDebug("backend","live") is false. A null key makes Properties throw NullPointerException,
	 * which becomes false.
	 */
	public static boolean isDebug(String key, String value) {
		try {
			return (DEBUG_PROPERTIES.getProperty(key, "").equals(value));
		} catch (NullPointerException e) {
			return false;
		}
	}

	/**
	 * Presence check only: a key mapped to any value, even an empty one, counts as set; a null key
	 * again yields false.
	 */
	public static boolean isDebug(String key) {
		try {
			return DEBUG_PROPERTIES.containsKey(key);
		} catch (NullPointerException e) {
			return false;
		}
	}

	public abstract boolean getBuildConfigDebug();

	/**
	 * Example: package com.example.app gives com.example.app.properties.
	 */
	public String getDebugFilename() {
		return getAppPackageName() + ".properties";
	}

	public String getDebugFileSecret() {
		return DEBUG_FILE_SECRET;
	}

	/**
	 * Read from the running application object, so it only works once that instance exists.
	 */
	public String getAppPackageName() {
		return app.sms.ui.SmsApplication.getInstance().getPackageName();
	}

	public abstract String getAppVersion();

	public Uri getAppMarketPage() {
		return Uri.parse("market://details?id="+getAppPackageName());
	}

	public boolean isModeProduction() {
		return MODE_PRODUCTION;
	}

	/**
	 * Writes the static flag, so every instance sees the change; SERVICE_USE_LIVE_SERVICE was
	 * copied at class load and does not follow it.
	 */
	public void isModeProduction(boolean isModeProduction) {
		MODE_PRODUCTION = isModeProduction;
	}

	public boolean isModeDebug() {
		return DEBUG;
	}

	/**
	 * Static as well, so this changes isModeDebug for every instance.
	 */
	public void isModeDebug(boolean isDebug) {
		DEBUG = isDebug;
	}

	public abstract String getAppName();

	protected abstract String getServiceBaseHostLive();

	protected abstract String getServiceBaseHostTest();

	protected abstract String getServiceHostLTSLive();

	protected abstract String getServiceHostLTSTest();

	protected abstract String getServiceHostUASLive();

	protected abstract String getServiceHostUASTest();

	protected abstract String getServiceIdLive();

	protected abstract String getServiceIdPreLive();

	public abstract String getServiceClientTypeBrand();

	public abstract String getServiceClientTypeBrandNS();

	public abstract String getServiceClientTypeBrandViral();

	public abstract String getServiceLoginClientType();

	public abstract String getServiceUrnIdentifier();

	public abstract String getServiceUrnToken();

	public String getServiceUrnPassword() {
		return "";
	}

	public String getServiceDurationType() {
		return "PERMANENT";
	}

	public String getNumberVerificationNotificationTypeDefault() {
		return "SMS";
	}

	public String getPathPublicExternalFolder() {
		// Ends with a separator so callers can append a name directly; storage root /sdcard and
		// app name Foo give /sdcard/Foo/.
		return Environment.getExternalStorageDirectory().getPath() + File.separator + getAppName() + File.separator;
	}

	public String getPathFolderAttachments() {
		// Appended right after the trailing separator, giving a subfolder of the public app
		// folder.
		return getPathPublicExternalFolder() + "Anhänge";
	}

	//TODO validate the unique id of app
	public abstract String getIntentBase();

	public String getIntentExtraBase() {
		return getIntentBase() + ".extra.";
	}

	/**
	 * Final so the extra, action and category builders always join base and name the same way;
	 * only the base methods can be overridden. Example: intent base com.example gives
	 * com.example.extra.NAME.
	 */
	public final String getIntentExtra(String extraName) {
		return getIntentExtraBase() + extraName;
	}

	public String getIntentActionBase() {
		return getIntentBase() + ".action.";
	}

	public final String getIntentAction(String actionName) {
		return getIntentActionBase() + actionName;
	}

	public String getIntentCategoryBase() {
		return getIntentBase() + ".category.";
	}

	public final String getIntentCategory(String categoryName) {
		return getIntentCategoryBase() + categoryName;
	}
	
	/**
	 * The broadcast names all go through getIntentAction, so base com.example yields
	 * com.example.action.BROADCAST_SMS_RECEIVED.
	 */
	public String getSpecialSMSReceiverBroadcast() {
		return getIntentAction("BROADCAST_SMS_RECEIVED");
	}

	public String getSpecialMMSReceiverBroadcast() {
		return getIntentAction("BROADCAST_MMS_RECEIVED");
	}
	
	public String getSmsMessageSentBroadcast() {
		return getIntentAction("BROADCAST_SMS_MESSAGE_SENT");
	}
	
	public String getSmsMessageSendingBroadcast() {
		return getIntentAction("BROADCAST_SMS_MESSAGE_SENDING");
	}
	
	public String getNewForceUpdateAvailableBroadcast() {
		return getIntentAction("BROADCAST_NEW_FORCE_UPDATE_AVAILABLE");
	}

	public abstract String getProviderAuthBase();

	public abstract String getProviderMimeBase();

	/**
	 * Follows Android's cursor MIME convention: dir for multi-row results, item for a single row.
	 * The trailing dot leaves room for a table-specific suffix.
	 */
	public final String getProviderMimeTypeDirBase() {
		return "vnd.android.cursor.dir/" + getProviderMimeBase() + ".";
	}

	public final String getProviderMimeItemTypeBase() {
		return "vnd.android.cursor.item/" + getProviderMimeBase() + ".";
	}

	public String getDefaultRegionCode() {
		return DEFAULT_REGION_CODE;
	}

	public boolean isFeatureNotifySmsEnabled() {
		return true;
	}

	public boolean isFixMenuHardwareKeyTextColor() {
		return false;
	}

	public long getIntervalCheckRegistrations() {
		return INTERVAL_CHECK_REGISTRATIONS;
	}

	public boolean isRememberSenderFromIncomingFreemessage() {
		return false;
	}

	@Deprecated
	public String getC2DMSenderId() {
		// Callers get null unless a subclass overrides this.
		return null;
	}

	public abstract String[] getGCMSenderId();

	public boolean isAppUpdateEnabled() {
		return true;
	}

	public String getAppUpdateUrl() {
		// No update URL by default; callers get null unless a subclass overrides this.
		return null;
	}

	public long getAppUpdateCheckInterval() {
		// 14400000 ms is 4 hours.
		return 14400000L;
	}

	public long getAppUpdateFailTimeout() {
		// 3600000 ms is 1 hour.
		return 3600000L;
	}

	/**
	 * An instance field, unlike the static mode flags, so its value is lost when another instance
	 * is injected; it starts false.
	 */
	private boolean isAppUpdateCloseOnForce;
	public final boolean isAppUpdateCloseOnForce() {
		return isAppUpdateCloseOnForce;
	}

	public final void setAppUpdateCloseOnForce(boolean isAppUpdateCloseOnForce) {
		this.isAppUpdateCloseOnForce = isAppUpdateCloseOnForce;
	}

	public abstract String getCrittercismAppId();

	public abstract String getHeaderValue_X_UI_APP(); 

	public int getAppAskToRateInterval() { return 10; };

	public int getMaxVerifiedNumbers() {
		return 3;
	}

	public boolean isAllowSendSmsWithoutSaving() {
		return true;
	}

	public abstract String getUrlAppTerms();

	public abstract String getUrlBankdata();

	public abstract String getUrlAbout();

	public abstract String getUrlHelp();

	public abstract String getUrlSupport();

	public abstract String getRechargeAccountWebUrl();

	public long[] getNotificationDefaultVibrate() {
		// Android vibration pattern: wait 0 ms, vibrate 250 ms, pause 250 ms, vibrate 250 ms.
		return new long[]{ 0, 250, 250, 250 };
	}

	/**
	 * Push payload keys and values. Each C2DM name aliases the same string as its GCM counterpart,
	 * so either name matches the same payload field.
	 */
	public final static String
	GCM_KEY_COLLAPSE_KEY                = "collapse_key",
	GCM_KEY_UNFETCHED_MESSAGES          = "unfetchedMessages",
	GCM_KEY_DELIVERED_MESSAGES          = "deliveredMessages",
	GCM_KEY_RECENT_MESSAGE_ID           = "recentMessageID",
	C2DM_KEY_RECENT_SENDER_ID           = "recentSenderID",
	GCM_KEY_RECENT_SENDER_ID            = C2DM_KEY_RECENT_SENDER_ID,
	C2DM_KEY_RECENT_RECEIVER_ID         = "recentReceiverID",
	GCM_KEY_RECENT_RECEIVER_ID          = C2DM_KEY_RECENT_RECEIVER_ID,
	GCM_KEY_NUMBER_OF_DISTINCT_SENDER   = "numberOfDistinctSender",
	GCM_KEY_FORCE_UPDATE                = "forceUpdate",
	GCM_VAL_COLLAPSE_KEY_NEWMESSAGES    = "FreeMessage.newMessages",
	GCM_VAL_COLLAPSE_KEY_DELIVERD_MESSAGES = "FreeMessage.deliveredMessages",
	GCM_VAL_FORCE_UPDATE_TITLE			= "title",
	GCM_VAL_FORCE_UPDATE_MESSAGE		= "text",
	GCM_VAL_FORCE_UPDATE_PUSH			= "push",
	GCM_VAL_FORCE_UPDATE_PULL			= "pull",
	GCM_VAL_FORCE_UPDATE_CURRENTVERSION	= "currentVersion",
	GCM_VAL_FORCE_UPDATE_BLACKLISTVERSION	= "blacklistVersionLT",
	C2DM_KEY_COLLAPSE_KEY               = GCM_KEY_COLLAPSE_KEY,
	C2DM_KEY_UNFETCHED_MESSAGES         = GCM_KEY_UNFETCHED_MESSAGES,
	C2DM_KEY_DELIVERED_MESSAGES         = GCM_KEY_DELIVERED_MESSAGES,
	C2DM_KEY_RECENT_MESSAGE_ID          = GCM_KEY_RECENT_MESSAGE_ID,
	C2DM_KEY_NUMBER_OF_DISTINCT_SENDER  = GCM_KEY_NUMBER_OF_DISTINCT_SENDER,
	C2DM_VAL_COLLAPSE_KEY_NEWMESSAGES   = GCM_VAL_COLLAPSE_KEY_NEWMESSAGES,
	C2DM_VAL_COLLAPSE_KEY_DELIVERD_MESSAGES = GCM_VAL_COLLAPSE_KEY_DELIVERD_MESSAGES,
	DIALOGDATA_MESSAGE                  = "message",
	DIALOGDATA_TITLE                    = "title";

	/**
	 * Keys checked in DEBUG_PROPERTIES through isDebug, with the DEBUG_VAL values to compare
	 * against. Broadcast extra names and provider exception message prefixes follow.
	 */
	public final static String
	DEBUG_FILENAME_SERVICETESTRESULTS                   = "de.sydevia.debug.servicetestsresults.txt",

	DEBUG_KEY_LOGGING_LEVEL                 = "logging-level",
	DEBUG_KEY_LOGGING_FILE                  = "logging-file",
	DEBUG_KEY_ENABLE_SERVICE_MONITORING     = "enable-service-monitoring",
	DEBUG_KEY_DISABLE_SEND_SMS              = "disable-send-sms",
	DEBUG_KEY_SECRET                        = "secret",
	DEBUG_KEY_WIZARDSSTART	                 			= "wizards-start",
	DEBUG_KEY_BACKEND                                   = "backend",
	DEBUG_KEY_RESET_GCM                                 = "reset-gcm",
	DEBUG_KEY_FORCE_RESTART                             = "force-restart",
	DEBUG_KEY_FORCEUPDATE_URL                           = "forceupdate-url",
	DEBUG_KEY_FORCEUPDATE_INTERVAL                      = "forceupdate-interval",

	DEBUG_VAL_TRUE                          = "true",
	DEBUG_VAL_BACKEND_TEST                  = "test",
	DEBUG_VAL_BACKEND_LIVE                  = "live",
	DEBUG_VAL_WIZARDSSTART_FORCE            = "force",

	BROADCAST_EXTRA_SENT_SMS_ID             = "BROADCAST_SMS_MESSAGE_SENT.sentSmsId",
	BROADCAST_EXTRA_SENT_SMS_TYPE           = "BROADCAST_SMS_MESSAGE_SENT.SmsType",

	PROVIDER_EXCEPTION_UNSUPPORTED_URI      = "Unsupported URI: ",
	PROVIDER_EXCEPTION_INSERT_FAILED        = "Failed to insert row into ";

	/**
	 * SimpleDateFormat pattern; Z emits a numeric zone offset such as +0100.
	 */
	public static String FORMAT_TIME					                = "yyyy-MM-dd'T'HH:mm:ssZ";
	private static final String DEFAULT_REGION_CODE                     = "DE";
	private static final String DEBUG_FILE_SECRET                       = "man muss doch nur";
	/**
	 * 86400000 ms is 24 hours.
	 */
	private static final long INTERVAL_CHECK_REGISTRATIONS              = 86400000L;

	protected static boolean 
	MODE_PRODUCTION = true,
	DEBUG           = false;

	/**
	 * The reference is final but the contents can change; while it stays empty, every isDebug
	 * check returns false.
	 */
	public final static Properties DEBUG_PROPERTIES = new Properties();

	/**
	 * Copied from MODE_PRODUCTION once during class initialization, so it starts true; afterwards
	 * only setServiceUseLive changes it.
	 */
	public static boolean SERVICE_USE_LIVE_SERVICE = ApplicationConstants.MODE_PRODUCTION;

	/**
	 * Each id and host getter here branches on the same static flag, so one setServiceUseLive call
	 * switches all of them between live and test values together.
	 */
	public final String getServiceId() {
		return (getServiceUseLive()) ? getServiceIdLive() : getServiceIdPreLive();
	}

	public final boolean getServiceUseLive() {
		return SERVICE_USE_LIVE_SERVICE;
	}

	public final void setServiceUseLive(boolean doUseLiveServices) {
		SERVICE_USE_LIVE_SERVICE = doUseLiveServices;
	}

	public final String getServiceBaseHost() {
		return (getServiceUseLive()) ? getServiceBaseHostLive() : getServiceBaseHostTest();
	}


	public final String getServiceHostLTS() {
		return (getServiceUseLive()) ? getServiceHostLTSLive() : getServiceHostLTSTest();
	}

	public final String getServiceHostUAS() {
		return (getServiceUseLive()) ? getServiceHostUASLive() : getServiceHostUASTest();
	}
	// @formatter:off

	@Deprecated
	public final static String WEBDE_NUMBER = "WEB.DE";
	/**
	 * Both names resolve to the same resource id.
	 */
	@Deprecated
	public static final int
	GCM_NEW_MESSAGES_NOTIFICATION_ID = R.id.notification_id_new_messages,
	C2DM_NEW_MESSAGES_NOTIFICATION_ID = GCM_NEW_MESSAGES_NOTIFICATION_ID;
	// @formatter:on

}
