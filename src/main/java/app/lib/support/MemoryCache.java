package app.lib.support;

import android.content.Context;

import app.core.AppPreferences;

/**
 * The application's in-memory cache, emptied when the system runs low on memory.
 */
public class MemoryCache extends AppPreferences {

    public MemoryCache(final Context context) {
        super(context);
    }

    /**
     * Nothing in the tree caches through this object yet, so there is nothing to drop.
     */
    public void clear() {
    }
}
