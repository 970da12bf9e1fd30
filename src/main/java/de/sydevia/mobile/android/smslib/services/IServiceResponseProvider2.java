/*
 * Adds and removes IServiceResponseListener2 callbacks, the counterpart of
 * IServiceResponseProvider.
 */
package de.sydevia.mobile.android.smslib.services;

public interface IServiceResponseProvider2 {

    void addIServiceResponseListener(final IServiceResponseListener2 listener);

    void removeIServiceResponseListener(final IServiceResponseListener2 listener);

}
