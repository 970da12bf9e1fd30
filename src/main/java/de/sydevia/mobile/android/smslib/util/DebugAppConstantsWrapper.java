/*
 * Wraps another ApplicationConstants so the app update check interval and update URL can be
 * changed at runtime, while every other value comes from the wrapped object. The constructor
 * copies the two update values from the delegate once; after that the setters change only the
 * wrapper's copies, and the delegate keeps its own. All other overrides forward to the delegate on
 * each call, so later changes in the delegate show through. The mode setters change the delegate's
 * state rather than the wrapper's.
 */
package de.sydevia.mobile.android.smslib.util;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.app.ApplicationPermission;

public class DebugAppConstantsWrapper extends ApplicationConstants {

    /**
     * Every forwarding method reads from this object; it is never replaced after construction.
     */
    private final ApplicationConstants delegate;

    /**
     * Owned by the wrapper: seeded from the delegate in the constructor, then changed only through
     * the setter.
     */
    private long appUpdateCheckInterval;
    private String appUpdateUrl;

    public DebugAppConstantsWrapper(ApplicationConstants delegate) {
        this.delegate = delegate;

        // Init local fields with delegates values
        this.appUpdateCheckInterval = delegate.getAppUpdateCheckInterval();
        this.appUpdateUrl = delegate.getAppUpdateUrl();
    }

    // Local field methods

    // appUpdateCheckInterval
    public void setAppUpdateCheckInterval(long millis) {
        // Also changes getAppUpdateFailTimeout, which returns the same value; the delegate is not
        // touched.
        this.appUpdateCheckInterval = millis;
    }

    @Override
    public long getAppUpdateCheckInterval() {
        return this.appUpdateCheckInterval;
    }

    @Override
    public long getAppUpdateFailTimeout() {
        // Ties the fail timeout to the check interval: after setAppUpdateCheckInterval(60000) both
        // return 60000, whatever the delegate's own timeout is.
        return getAppUpdateCheckInterval();
    }

    // appUpdateUrl
    public void setAppUpdateUrl(String url) {
        // Changes only the wrapper's copy; the delegate's getAppUpdateUrl still returns its own
        // value.
        this.appUpdateUrl = url;
    }

    @Override
    public String getAppUpdateUrl() {
        return this.appUpdateUrl;
    }

    // Delegate methods

    // app
    @Override
    public boolean getBuildConfigDebug() {
        // From here on every method forwards to the delegate unchanged and reads its value anew on
        // each call.
        return delegate.getBuildConfigDebug();
    }

    @Override
    public String getAppVersion() {
        return this.delegate.getAppVersion();
    }

    @Override
    public String getAppName() {
        return this.delegate.getAppName();
    }

    // Crittercism
    @Override
    public String getCrittercismAppId() {
        return delegate.getCrittercismAppId();
    }

    // Permission
    @Override
    public String getPermission(ApplicationPermission permission) {
        // The permission argument is passed through as given.
        return delegate.getPermission(permission);
    }

    // App-URLs
    @Override
    public String getIntentBase() {
        return delegate.getIntentBase();
    }

    @Override
    public String getUrlAbout() {
        return delegate.getUrlAbout();
    }

    @Override
    public String getUrlHelp() {
        return delegate.getUrlHelp();
    }

    @Override
    public String getUrlBankdata() {
        return delegate.getUrlBankdata();
    }

    @Override
    public String getUrlSupport() {
        return delegate.getUrlSupport();
    }

    @Override
    public String getUrlAppTerms() {
        return delegate.getUrlAppTerms();
    }

    // Service: Host
    @Override
    protected String getServiceIdLive() {
        // The live and pre-live variants both return the delegate's resolved getServiceId, so
        // whichever of them the base class consults, the wrapper yields the delegate's current
        // service id.
        return delegate.getServiceId();
    }

    @Override
    protected String getServiceIdPreLive() {
        return delegate.getServiceId();
    }

    @Override
    protected String getServiceBaseHostLive() {
        // As with the service id, the live and test host variants both map to the delegate's
        // public getServiceBaseHost result.
        return delegate.getServiceBaseHost();
    }

    @Override
    protected String getServiceBaseHostTest() {
        return delegate.getServiceBaseHost();
    }

    @Override
    protected String getServiceHostLTSLive() {
        // Same pattern for the LTS host: both variants give the delegate's getServiceHostLTS.
        return delegate.getServiceHostLTS();
    }

    @Override
    protected String getServiceHostLTSTest() {
        return delegate.getServiceHostLTS();
    }

    @Override
    protected String getServiceHostUASLive() {
        // Same pattern for the UAS host: both variants give the delegate's getServiceHostUAS.
        return delegate.getServiceHostUAS();
    }

    @Override
    protected String getServiceHostUASTest() {
        return delegate.getServiceHostUAS();
    }

    // Service: Client-Type
    @Override
    public String getServiceClientTypeBrand() {
        return delegate.getServiceClientTypeBrand();
    }

    @Override
    public String getServiceClientTypeBrandNS() {
        return delegate.getServiceClientTypeBrandNS();
    }

    @Override
    public String getServiceClientTypeBrandViral() {
        return delegate.getServiceClientTypeBrandViral();
    }

    // Service: URN
    @Override
    public String getServiceLoginClientType() {
        return delegate.getServiceLoginClientType();
    }

    @Override
    public String getServiceUrnIdentifier() {
        return delegate.getServiceUrnIdentifier();
    }

    @Override
    public String getServiceUrnToken() {
        return delegate.getServiceUrnToken();
    }

    @Override
    public String getHeaderValue_X_UI_APP() {
        return delegate.getHeaderValue_X_UI_APP();
    }

    @Override
    public String getProviderAuthBase() {
        return delegate.getProviderAuthBase();
    }

    @Override
    public String getProviderMimeBase() {
        return delegate.getProviderMimeBase();
    }

    @Override
    public String[] getGCMSenderId() {
        // Returns the array the delegate returns; this method itself makes no copy.
        return delegate.getGCMSenderId();
    }

    @Override
    public String getRechargeAccountWebUrl() {
        return delegate.getRechargeAccountWebUrl();
    }

    @Override
    public boolean isAllowSendSmsWithoutSaving() {
        return delegate.isAllowSendSmsWithoutSaving();
    }

    @Override
    public void onInjected() {
        // Forwarded so the delegate runs its own injection handling; the wrapper adds none.
        delegate.onInjected();
    }

    @Override
    public String getDebugFilename() {
        return delegate.getDebugFilename();
    }

    @Override
    public String getDebugFileSecret() {
        // Passed through without being read or stored by the wrapper.
        return delegate.getDebugFileSecret();
    }

    @Override
    public String getAppPackageName() {
        return delegate.getAppPackageName();
    }

    @Override
    public Uri getAppMarketPage() {
        return delegate.getAppMarketPage();
    }

    @Override
    public boolean isModeProduction() {
        return delegate.isModeProduction();
    }

    @Override
    public void isModeProduction(boolean mode) {
        // Sets the mode on the delegate; the wrapper keeps no mode of its own, so isModeProduction
        // reads the value back from the delegate.
        delegate.isModeProduction(mode);
    }

    @Override
    public boolean isModeDebug() {
        return delegate.isModeDebug();
    }

    @Override
    public void isModeDebug(boolean mode) {
        // Same for the debug mode: the setting lives in the delegate.
        delegate.isModeDebug(mode);
    }

    // Paths
    @Override
    public String getPathPublicExternalFolder() {
        return delegate.getPathPublicExternalFolder();
    }

    @Override
    public String getPathFolderAttachments() {
        return delegate.getPathFolderAttachments();
    }

    // Intents
    @Override
    public String getIntentExtraBase() {
        return delegate.getIntentExtraBase();
    }

    @Override
    public String getIntentActionBase() {
        return delegate.getIntentActionBase();
    }

    @Override
    public String getIntentCategoryBase() {
        return delegate.getIntentCategoryBase();
    }

    // Intents / Broadcasts / Receiver
    @Override
    public String getSpecialSMSReceiverBroadcast() {
        return delegate.getSpecialSMSReceiverBroadcast();
    }

    @Override
    public String getSpecialMMSReceiverBroadcast() {
        return delegate.getSpecialMMSReceiverBroadcast();
    }

    @Override
    public String getSmsMessageSentBroadcast() {
        return delegate.getSmsMessageSentBroadcast();
    }

    @Override
    public String getSmsMessageSendingBroadcast() {
        return delegate.getSmsMessageSendingBroadcast();
    }

    @Override
    public String getNewForceUpdateAvailableBroadcast() {
        return delegate.getNewForceUpdateAvailableBroadcast();
    }

    // misc

    @Override
    public long getIntervalCheckRegistrations() {
        return delegate.getIntervalCheckRegistrations();
    }

    @Override
    public String getServiceUrnPassword() {
        return delegate.getServiceUrnPassword();
    }

    @Override
    public String getServiceDurationType() {
        return delegate.getServiceDurationType();
    }

    @Override
    public String getNumberVerificationNotificationTypeDefault() {
        return delegate.getNumberVerificationNotificationTypeDefault();
    }

    @Override
    public String getDefaultRegionCode() {
        return delegate.getDefaultRegionCode();
    }

    @Override
    public boolean isFeatureNotifySmsEnabled() {
        return delegate.isFeatureNotifySmsEnabled();
    }

    @Override
    public boolean isFixMenuHardwareKeyTextColor() {
        return delegate.isFixMenuHardwareKeyTextColor();
    }

    @Override
    public boolean isRememberSenderFromIncomingFreemessage() {
        return delegate.isRememberSenderFromIncomingFreemessage();
    }

    @Override
    public String getC2DMSenderId() {
        return delegate.getC2DMSenderId();
    }

    @Override
    public boolean isAppUpdateEnabled() {
        return delegate.isAppUpdateEnabled();
    }

    @Override
    public int getAppAskToRateInterval() {
        return delegate.getAppAskToRateInterval();
    }

    @Override
    public int getMaxVerifiedNumbers() {
        return delegate.getMaxVerifiedNumbers();
    }

    /**
     * Like the sender id array, the vibrate pattern array is returned as the delegate gives it,
     * with no copy made here.
     */
    @Override
    public long[] getNotificationDefaultVibrate() {
        return delegate.getNotificationDefaultVibrate();
    }
}
