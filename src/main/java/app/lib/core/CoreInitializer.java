package app.lib.core;

import android.content.Context;

/**
 * Start-up hook of the core layer, called from the application's onCreate.
 */
public final class CoreInitializer {

    private CoreInitializer() {
    }

    /**
     * The core layer in this tree needs no set-up beyond ContextRegistry.
     */
    public static void init(final Context context) {
    }
}
