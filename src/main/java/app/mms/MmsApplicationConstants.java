/*
 * Holds one process-wide provider of MMS configuration values, stored by inject and read back
 * through getInstance, which throws an Error until inject has run. Subclasses supply the MMSC,
 * user agent, profile URL and broadcast action strings, while the debug and enabled flags are
 * static and shared by every instance.
 */
package app.mms;

import app.contacts2.LogHelper;

public abstract class MmsApplicationConstants {
    private static MmsApplicationConstants instance;
    protected static boolean debug;
    /**
     * Starts true and has no setter here, so only subclasses can change it.
     */
    protected static boolean enabled = true;

    public void onInjected() {
    }

    protected MmsApplicationConstants() {
    }

    /**
     * impl must be non-null because the log line dereferences it; onInjected runs after the field
     * is set, so the hook can already call getInstance.
     */
    public static void inject(MmsApplicationConstants impl) {
        instance = impl;
        LogHelper.logVerbose("MmsApplicationConstants", "Injected " + instance.getClass().getSimpleName());
        instance.onInjected();
    }

    public static MmsApplicationConstants getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new Error("You need to inject your implementation of MmsApplicationConstants by calling MmsApplicationConstants.inject(ApplicationConstantsCreator)");
    }

    public abstract String getMmsc();

    public abstract boolean isMmsEnabled();

    /**
     * Overridable default: any subclass that does not override it reports this fixed code.
     */
    public String getCountryCode() {
        return "DE";
    }

    public abstract String getMmsReceivedAction();

    public abstract String getSmsReceivedAction();

    public abstract String getUserAgent();

    public abstract String getUaProfileUrl();

    public void setDebug(boolean debug) {
        MmsApplicationConstants.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
