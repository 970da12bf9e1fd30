package app.lib.support;

import android.content.Context;

/**
 * Start-up hook of the support layer, called from the application's onCreate.
 */
public final class SupportInitializer {

    private SupportInitializer() {
    }

    /**
     * The support layer in this tree needs no set-up beyond ContextRegistry.
     */
    public static void init(final Context context) {
    }
}
