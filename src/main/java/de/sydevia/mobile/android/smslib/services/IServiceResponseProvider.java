/*
 * Registers and removes IServiceResponseListener callbacks; IServiceResponseProvider2 does the
 * same for the second listener type.
 */
package de.sydevia.mobile.android.smslib.services;

public interface IServiceResponseProvider {
    
    public void addIServiceResponseListener(final IServiceResponseListener listener);
    
    public void removeIServiceResponseListener(final IServiceResponseListener listener);

}
