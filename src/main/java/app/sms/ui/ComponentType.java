/*
 * Kinds of Android component, passed to getComponentAction to pick an action string.
 */
package app.sms.ui;

public enum ComponentType {
    BROADCAST, SERVICE, PROVIDER, ACTIVITY
}
