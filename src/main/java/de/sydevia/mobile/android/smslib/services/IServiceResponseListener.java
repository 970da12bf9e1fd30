/*
 * Callback that receives one response object per handleResponse call.
 */
package de.sydevia.mobile.android.smslib.services;

public interface IServiceResponseListener {

    void handleResponse(GMXResponseHandler.Response resp);
}
