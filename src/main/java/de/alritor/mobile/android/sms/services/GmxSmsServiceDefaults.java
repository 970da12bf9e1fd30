package de.alritor.mobile.android.sms.services;

import app.messaging.notify.AbstractContactResolver;

/**
 * Registers an instance of this class as the {@link AbstractContactResolver} singleton.
 */
public class GmxSmsServiceDefaults extends AbstractContactResolver {

    static {
        // Loading the class replaces the shared resolver instance; reset does the same again on
        // demand.
        AbstractContactResolver.instance = new GmxSmsServiceDefaults();
    }

    /**
     * Sets the {@link AbstractContactResolver} singleton to a new instance of this class.
     */
    public static void reset() {
        AbstractContactResolver.instance = new GmxSmsServiceDefaults();
    }

}
