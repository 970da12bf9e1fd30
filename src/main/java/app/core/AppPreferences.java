package app.core;

import android.content.Context;

/**
 * Base of the per-application object that MmsApplication.getPreferences() hands out.
 */
public abstract class AppPreferences {

    protected final Context context;

    protected AppPreferences(final Context context) {
        this.context = context;
    }
}
