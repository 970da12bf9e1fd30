/*
 * Component kinds passed to getPermission to choose a permission string.
 */
package de.sydevia.mobile.android.smslib.app;

public enum ApplicationPermission {

	BROADCAST, SERVICE, PROVIDER, ACTIVITY;

}
