/*
 * Supplies a ServiceEventListener as the action through its one method.
 */
package de.sydevia.mobile.android.smslib.services;

public interface ActionProvider {
    ServiceEventListener getAction();
}
