package app.lib.support;

import android.content.Context;

/**
 * Keeps the application context for the process.
 */
public final class ContextRegistry {

    private static Context context;

    private ContextRegistry() {
    }

    public static void init(final Context context) {
        ContextRegistry.context = context.getApplicationContext();
    }
}
