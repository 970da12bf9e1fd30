/*
 * Actions that AuthenticationResponse calls are tagged with, also usable wherever a ServiceFault
 * is expected.
 */
package de.sydevia.mobile.android.smslib.services;

public enum ServiceAction implements ServiceFault {
    REQUEST_LOGINTOKEN, REQUEST_SESSION_ID, REQUEST_DISCOVER;

    /**
     * Exact, case-sensitive match on the constant name; unknown or null names return null.
     */
    public static ServiceAction findByName(final String name) {
        for (ServiceAction val : values()) {
            if (val.toString().equals(name)) {
                return val;
            }
        }
        return null;
    }

    /**
     * Returning name() lets findByName(action.toString()) round-trip, which parseAction depends on
     * when restoring.
     */
    @Override
    public String toString() {
        return name();
    }
}
