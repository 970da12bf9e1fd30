/*
 * Abstract application base that keeps the most recently constructed instance in a static field
 * and makes subclasses supply settings, preferences and a telephony manager.
 */
package app.mms;

import android.app.Application;
import android.telephony.TelephonyManager;

import app.core.AppPreferences;
import app.core.AppSettings;

public abstract class MmsApplication extends Application {
    private static MmsApplication instance;

    public MmsApplication() {
        instance = this;
    }

    /**
     * Returns null until some subclass has been constructed.
     */
    public static MmsApplication getInstance() {
        return instance;
    }

    public abstract AppSettings getSettings();

    public abstract AppPreferences getPreferences();

    public abstract TelephonyManager getTelephonyManager();
}
