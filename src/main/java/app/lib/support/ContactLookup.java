package app.lib.support;

import android.content.Context;

import app.core.AppSettings;

/**
 * The application's settings object, created on first use.
 */
public class ContactLookup extends AppSettings {

    public ContactLookup(final Context context) {
        super(context);
    }
}
