/*
 * Names the three blacklist actions and maps each one to and from an intent action string. That
 * string is the app-wide action prefix followed by the raw name, so toString and fromAction agree
 * only while the prefix stays the same.
 */
package de.sydevia.mobile.android.smslib.services.blacklist;

import de.sydevia.mobile.android.smslib.services.ServiceFault;

import app.sms.ui.AppConstants;

/**
 * Constants for Actions to manage blacklisted entries.
 */
public enum BlacklistAction implements ServiceFault {
    ADD_ENTRY("BlacklistService.ADD_ENTRY"),
    REMOVE_ENTRY("BlacklistService.REMOVE_ENTRY"),
    FETCH_LIST("BlacklistService.FETCH_LIST");

    private String actionName;

    private BlacklistAction(String actionName) {
        this.actionName = actionName;
    }

    @Override
    public String toString() {
        return AppConstants.getInstance().getActionPrefix()
                + actionName;
    }

    /**
     * Compares rawAction with each constant's prefixed toString in turn. Returns null for an
     * unknown string or for null, because equals(null) is false.
     */
    public static BlacklistAction fromAction(String rawAction) {
        final BlacklistAction[] values = values();
        for (BlacklistAction value : values) {
            if (value.toString().equals(rawAction))
                return value;
        }
        return null;
    }
}
