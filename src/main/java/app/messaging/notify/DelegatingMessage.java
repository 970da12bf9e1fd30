/*
 * Wraps another AppConstants and forwards nearly every getter and action to it, but keeps its own
 * copies of two values. These are the delay from getDelayMillis and the name from
 * getPreferencesName, both captured at construction. setCachedId and setCachedText replace those
 * copies without touching the wrapped object, so one delay or preferences name can differ while
 * every other setting still comes from the wrapped instance. getTimeoutMillis follows the cached
 * delay as well. State-changing calls such as setDebug and onInjected go straight to the wrapped
 * object.
 */
package app.messaging.notify;

import android.net.Uri;
import app.sms.ui.AppConstants;
import app.sms.ui.ComponentType;

public class DelegatingMessage extends AppConstants {

    /**
     * Every forwarded call goes to this instance; it is set once and never replaced.
     */
    private final AppConstants wrapped;

    /**
     * Cached delay, returned by getDelayMillis and getTimeoutMillis instead of the wrapped value.
     */
    private long id;
    /**
     * Cached preferences name, returned by getPreferencesName.
     */
    private String text;

    public DelegatingMessage(AppConstants wrapped) {
        this.wrapped = wrapped;
        // Both cached values are snapshots, so later changes in the wrapped object are not seen
        // here.
        id = this.wrapped.getDelayMillis();
        text = wrapped.getPreferencesName();
    }

    @Override
    public long[] getVibratePattern() {
        return wrapped.getVibratePattern();
    }

    @Override
    public String getSmsLabel() {
        return wrapped.getSmsLabel();
    }

    /**
     * Replaces only the cached delay; the wrapped object's getDelayMillis is left as it was.
     */
    public void setCachedId(long res) {
        this.id = res;
    }

    @Override
    public String getLogTag() {
        return wrapped.getLogTag();
    }

    @Override
    public String getTypeName() {
        return wrapped.getTypeName();
    }

    @Override
    public String getProviderAuthority() {
        return wrapped.getProviderAuthority();
    }

    @Override
    public String getAccountType() {
        return wrapped.getAccountType();
    }

    @Override
    public String getAppId() {
        return wrapped.getAppId();
    }

    @Override
    public String getSettingsKey() {
        return wrapped.getSettingsKey();
    }

    @Override
    public String getDefaultMode() {
        return wrapped.getDefaultMode();
    }

    @Override
    protected String getStatusTitleOn() {
        // The On and Off variants both return the wrapped object's getStatusTitle, so this object
        // gives the same title whichever variant the base class asks for.
        return wrapped.getStatusTitle();
    }

    @Override
    protected String getStatusTitleOff() {
        return wrapped.getStatusTitle();
    }

    @Override
    protected String getStatusBodyOn() {
        // As with the title, both body variants return the wrapped getStatusBody.
        return wrapped.getStatusBody();
    }

    @Override
    protected String getStatusBodyOff() {
        return wrapped.getStatusBody();
    }

    @Override
    protected String getStatusIconOn() {
        // Both icon variants return the wrapped getStatusIcon.
        return wrapped.getStatusIcon();
    }

    @Override
    protected String getStatusIconOff() {
        return wrapped.getStatusIcon();
    }

    @Override
    public String getFileName() {
        return wrapped.getFileName();
    }

    @Override
    public String getTableName() {
        return wrapped.getTableName();
    }

    @Override
    public String getEmptyLabel() {
        return wrapped.getEmptyLabel();
    }

    @Override
    public String getLegacyId() {
        return wrapped.getLegacyId();
    }

    @Override
    public String getSendingAction() {
        return wrapped.getSendingAction();
    }

    @Override
    public String getMmsc() {
        return wrapped.getMmsc();
    }

    @Override
    public String getComponentAction(ComponentType res) {
        return wrapped.getComponentAction(res);
    }

    @Override
    public void setDebug(boolean res) {
        // Writes through: the debug flag lives in the wrapped object, and isDebug reads it back
        // from there.
        wrapped.setDebug(res);
    }

    @Override
    public String getSentAction() {
        return wrapped.getSentAction();
    }

    @Override
    public String getCountryCode() {
        return wrapped.getCountryCode();
    }

    @Override
    public String getReceivedAction() {
        return wrapped.getReceivedAction();
    }

    @Override
    public boolean isMmsEnabled() {
        return wrapped.isMmsEnabled();
    }

    @Override
    public String getFailedAction() {
        return wrapped.getFailedAction();
    }

    @Override
    public String getUserAgent() {
        return wrapped.getUserAgent();
    }

    /**
     * Replaces only the cached preferences name; the wrapped object is not changed.
     */
    public void setCachedText(String res) {
        this.text = res;
    }

    @Override
    public String getDeliveryAction() {
        return wrapped.getDeliveryAction();
    }

    @Override
    public String getUaProfileUrl() {
        return wrapped.getUaProfileUrl();
    }

    @Override
    public String getReadAction() {
        return wrapped.getReadAction();
    }

    @Override
    public boolean shouldShowOnboarding() {
        return wrapped.shouldShowOnboarding();
    }

    @Override
    public String getMmsReceivedAction() {
        return wrapped.getMmsReceivedAction();
    }

    @Override
    public String getSmsReceivedAction() {
        return wrapped.getSmsReceivedAction();
    }

    @Override
    public boolean isPremium() {
        return wrapped.isPremium();
    }

    @Override
    public boolean isDebug() {
        return wrapped.isDebug();
    }

    @Override
    public boolean isAnalyticsEnabled() {
        return wrapped.isAnalyticsEnabled();
    }

    @Override
    public boolean isEnabled() {
        return wrapped.isEnabled();
    }

    @Override
    public boolean isTablet() {
        return wrapped.isTablet();
    }

    @Override
    public void onInjected() {
        // Forwarded; this object does no work of its own here.
        wrapped.onInjected();
    }

    @Override
    public boolean isLegacyMode() {
        return wrapped.isLegacyMode();
    }

    @Override
    public Uri getMarketUri() {
        return wrapped.getMarketUri();
    }

    @Override
    public String getPackageName2() {
        return wrapped.getPackageName2();
    }

    @Override
    public long getDelayMillis() {
        // Returns the cached value, not the wrapped one: after setCachedId(5000) this gives 5000
        // whatever the wrapped delay is.
        return id;
    }

    @Override
    public long getTimeoutMillis() {
        // Tied to the cached delay: after setCachedId(5000) this also returns 5000, and this class
        // never calls the wrapped getTimeoutMillis.
        return getDelayMillis();
    }

    @Override
    public String getPreferencesName() {
        // Returns the name captured at construction or set later by setCachedText.
        return text;
    }

    @Override
    public String getDatabaseName() {
        return wrapped.getDatabaseName();
    }

    @Override
    public String getPlaceholder() {
        return wrapped.getPlaceholder();
    }

    @Override
    public String getPropertiesFileName() {
        return wrapped.getPropertiesFileName();
    }

    @Override
    public String[] getPermissions() {
        return wrapped.getPermissions();
    }

    @Override
    public String getActionPrefix() {
        return wrapped.getActionPrefix();
    }

    @Override
    public String getAppPrefix() {
        return wrapped.getAppPrefix();
    }

    @Override
    public String getExtraPrefix() {
        return wrapped.getExtraPrefix();
    }

    @Override
    public long getOneDayMillis() {
        return wrapped.getOneDayMillis();
    }

    @Override
    public int getRetryCount() {
        return wrapped.getRetryCount();
    }

    @Override
    public String getForceUpdateAction() {
        return wrapped.getForceUpdateAction();
    }

}
