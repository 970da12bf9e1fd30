/*
 * Listener told when a capabilities refresh succeeds or fails.
 */
package de.sydevia.mobile.android.smslib.app;

public interface ICapabilitiesRefreshedListener {
	
	void capabilitiesRefreshed();
	
	void capabilitiesError();
}
