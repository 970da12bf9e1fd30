/*
 * Callback contract with a single method that receives a service response whose fault type is any
 * ServiceFault subtype.
 */
package de.sydevia.mobile.android.smslib.services;

public interface ServiceCallback {

	public void onResponse(AbstractServiceResponse<? extends ServiceFault> response);
}
