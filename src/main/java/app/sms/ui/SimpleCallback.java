/*
 * Callback for a change in details.
 */
package app.sms.ui;

@Deprecated
interface SimpleCallback {

public abstract void onDetailsChanged();

}
