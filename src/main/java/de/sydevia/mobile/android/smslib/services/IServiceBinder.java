package de.sydevia.mobile.android.smslib.services;

/**
 * This is the interface which the Binder must implement.
 */
public interface IServiceBinder {

    /**
     * Returns the bound service so clients can add and remove listeners.
     */
    public IServiceResponseProvider getService();
}
