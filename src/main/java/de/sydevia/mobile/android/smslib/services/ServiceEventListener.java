/*
 * Callback pair notified when a ServiceTag event is added or removed.
 */
package de.sydevia.mobile.android.smslib.services;

public interface ServiceEventListener {

	public void onEventAdded(ServiceTag event);

	public void onEventRemoved(ServiceTag event);
}
