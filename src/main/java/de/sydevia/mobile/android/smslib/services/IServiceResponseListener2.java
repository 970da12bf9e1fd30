/*
 * Callback receiving an AbstractServiceResponse for any IServiceAction subtype.
 */
package de.sydevia.mobile.android.smslib.services;

public interface IServiceResponseListener2 {

    void handleResponse(AbstractServiceResponse<? extends IServiceAction> response);
}
