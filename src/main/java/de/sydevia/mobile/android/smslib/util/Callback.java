package de.sydevia.mobile.android.smslib.util;

/**
 * Represents an interface for Callbacks.
 * 
 * @param <T>
 *            type of object given in doCallback
 */
public interface Callback<T> {

    /**
     * Will be executed at certain events.
     * 
     * @param param
     *            the given object
     */
    void doCallback(T param);
}
