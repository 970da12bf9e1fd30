package app.core;

import android.content.Context;

/**
 * Base of the per-application object that MmsApplication.getSettings() hands out.
 */
public abstract class AppSettings {

    protected final Context context;

    protected AppSettings(final Context context) {
        this.context = context;
    }
}
