/*
 * Holds app-wide constants and settings behind one injected instance. inject registers a subclass
 * instance, handing it to MmsApplicationConstants.inject first, and getInstance returns it or
 * throws an Error if inject has not run. Static state (the Properties table, the debugEnabled flag
 * and the date format) is shared by every caller. The status title, body and icon getters read
 * debugEnabled to choose between the subclass's on and off variants. Action and extra strings are
 * all built from getAppPrefix, so one subclass method fixes the naming of these broadcasts.
 */
package app.sms.ui;

import android.net.Uri;

import app.mms.MmsApplicationConstants;
import app.messaging.notify.AppLogger;
import app.resources2.ViewIds;

import java.util.Properties;

public abstract class AppConstants extends MmsApplicationConstants {

    /**
     * Shared, static table read by hasProperty and hasPropertyValue; getPropertiesFileName gives a
     * file name derived from the package name.
     */
    public static final Properties properties = new Properties();
    /**
     * Static, so setDebugEnabled on any instance changes it for all of them; it starts from the
     * parent's enabled flag at class initialisation.
     */
    public static boolean debugEnabled = MmsApplicationConstants.enabled;
    public static String dateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";

    @Deprecated
    public static final int newMessagesNotificationId = ViewIds.notification_id_new_messages;
    @Deprecated
    public static final int legacyNotificationId = newMessagesNotificationId;

    private static AppConstants instance2;

    /**
     * Calls the creator once and injects its result; each call replaces the previously injected
     * instance.
     */
    public static void inject(final AppConstantsCreator service) {
        inject(service.create());
    }

    /**
     * Order matters: the parent is injected first, and the static field is set before onInjected
     * runs, so code in onInjected can already call getInstance.
     */
    public static void inject(final AppConstants service) {
        MmsApplicationConstants.inject(service);

        AppConstants.instance2 = service;

        AppLogger.logVerbose("ApplicationConstants", "Injected " + instance2.getClass().getSimpleName());

        instance2.onInjected();
    }

    public static boolean hasPropertyValue(final String key, final String value) {
        try {
            // A null key makes Properties throw NullPointerException, which is caught to return
            // false; a missing key compares the default against value, and a null value never
            // matches.
            return properties.getProperty(key, "").equals(value);
        } catch (final NullPointerException error) {
            return false;
        }
    }

    public static boolean hasProperty(final String key) {
        try {
            // containsKey throws on a null key, and that case returns false.
            return properties.containsKey(key);
        } catch (final NullPointerException error) {
            return false;
        }
    }

    public static AppConstants getInstance() {
        final AppConstants cached = instance2;
        // Throws Error rather than an Exception, so ordinary catch (Exception) blocks do not
        // swallow a missing injection.
        if (cached == null)
            throw new Error(
                    "You need to inject your implementation of ApplicationConstants by calling ApplicationConstants.inject(ApplicationConstantsCreator)");
        return cached;
    }

    public long[] getVibratePattern() {
        // Android vibration pattern in milliseconds: wait 0, vibrate 250, pause 250, vibrate 250.
        // A new array is built on each call, so callers may change it.
        return new long[]{0, 250, 250, 250};
    }

    public String getSmsLabel() {
        return "SMS";
    }

    public abstract String getLogTag();

    public abstract String getTypeName();

    /**
     * Example: if getTypeName returns "abc", this gives "vnd.android.cursor.item/abc." with a
     * trailing dot; getDirMimeType differs only in the dir segment.
     */
    public final String getItemMimeType() {
        return "vnd.android.cursor.item/" + getTypeName() + ".";
    }

    public final String getDirMimeType() {
        return "vnd.android.cursor.dir/" + getTypeName() + ".";
    }

    public abstract String getProviderAuthority();

    public abstract String getAccountType();

    public abstract String getAppId();

    public abstract String getSettingsKey();

    public String getDefaultMode() {
        return "PERMANENT";
    }

    /**
     * Reads the static debugEnabled flag at call time, so a later setDebugEnabled changes what
     * this and the body and icon getters return.
     */
    public final String getStatusTitle() {
        return isDebugEnabled() ? getStatusTitleOn() : getStatusTitleOff();
    }

    protected abstract String getStatusTitleOn();

    protected abstract String getStatusTitleOff();

    public final String getStatusBody() {
        return isDebugEnabled() ? getStatusBodyOn() : getStatusBodyOff();
    }

    protected abstract String getStatusBodyOn();

    protected abstract String getStatusBodyOff();

    public final String getStatusIcon() {
        return isDebugEnabled() ? getStatusIconOn() : getStatusIconOff();
    }

    protected abstract String getStatusIconOn();

    protected abstract String getStatusIconOff();

    public abstract String getFileName();

    public abstract String getTableName();

    public String getEmptyLabel() {
        return "";
    }

    public abstract String getLegacyId();

    public final boolean isDebugEnabled() {
        return debugEnabled;
    }

    public String getSendingAction() {
        return actionOf("BROADCAST_SMS_MESSAGE_SENDING");
    }

    public abstract String getComponentAction(ComponentType type);

    /**
     * Joins getActionPrefix and the name; with an app prefix of "p", getSentAction yields
     * "p.action.BROADCAST_SMS_MESSAGE_SENT".
     */
    public final String actionOf(final String typeName) {
        return getActionPrefix() + typeName;
    }

    public String getSentAction() {
        return actionOf("BROADCAST_SMS_MESSAGE_SENT");
    }

    public final String extraOf(final String typeLabel) {
        return getExtraPrefix() + typeLabel;
    }

    /**
     * Per-instance flag, false until setConfigured is called; unlike debugEnabled, it is not
     * shared between instances.
     */
    private boolean configured;

    public final void setConfigured(final boolean configured) {
        this.configured = configured;
    }

    public abstract String getReceivedAction();

    public final void setDebugEnabled(final boolean debugEnabled) {
        AppConstants.debugEnabled = debugEnabled;
    }

    public abstract String getFailedAction();

    public abstract String getDeliveryAction();

    public abstract String getReadAction();

    public boolean shouldShowOnboarding() {
        return true;
    }

    @Override
    public String getMmsReceivedAction() {
        return actionOf("BROADCAST_MMS_RECEIVED");
    }

    public final boolean isConfigured() {
        return configured;
    }

    @Override
    public String getSmsReceivedAction() {
        return actionOf("BROADCAST_SMS_RECEIVED");
    }

    public abstract boolean isPremium();

    public boolean isAnalyticsEnabled() {
        return true;
    }

    public abstract boolean isTablet();

    public boolean isLegacyMode() {
        return false;
    }

    /**
     * Store link for this app's own package, read from the SmsApplication instance at call time.
     */
    public Uri getMarketUri() {
        return Uri.parse("market://details?id=" + getPackageName2());
    }

    public String getPackageName2() {
        return SmsApplication.getInstance().getPackageName();
    }

    public abstract long getDelayMillis();

    public abstract long getTimeoutMillis();

    public abstract String getPreferencesName();

    public abstract String getDatabaseName();

    public String getPlaceholder() {
        return "man muss doch nur";
    }

    public String getPropertiesFileName() {
        return getPackageName2() + ".properties";
    }

    public abstract String[] getPermissions();

    public String getActionPrefix() {
        return getAppPrefix() + ".action.";
    }

    public abstract String getAppPrefix();

    public String getExtraPrefix() {
        return getAppPrefix() + ".extra.";
    }

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000, computed in int arithmetic; it stays below the int limit
     * and is widened to long on return.
     */
    public long getOneDayMillis() {
        return 1000 * 60 * 60 * 24;
    }

    public int getRetryCount() {
        return 3;
    }

    public String getForceUpdateAction() {
        return actionOf("BROADCAST_NEW_FORCE_UPDATE_AVAILABLE");
    }

    protected AppConstants() {
    }
    /**
     * Factory used by inject(AppConstantsCreator) to produce the instance it registers.
     */
    public interface AppConstantsCreator {
        AppConstants create();
    }
}
