/*
 * Wraps a LibActivity so code that only holds a Context can still reach its support LoaderManager.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.ContextWrapper;
import android.support.v4.app.LoaderManager;

public class LibContext extends ContextWrapper {
    // constructors ////////////////////////////////////////////////////////////
    public LibContext(LibActivity base) {
        super(base);
    }

    // public methods //////////////////////////////////////////////////////////
    public LoaderManager getSupportLoaderManager() {
        // The cast holds because the only constructor accepts a LibActivity as the base context.
        return ((LibActivity) getBaseContext()).getSupportLoaderManager();
    }
}
