/*
 * Authentication exception that carries a retry count and appends it to its message;
 * AbstractServiceResponse.setThrowable maps it to the forbidden error.
 */
package de.sydevia.mobile.android.smslib.services;

import org.apache.http.auth.AuthenticationException;

public class NeedAuthenticationException extends AuthenticationException {

    private int retryCount = 0;
    @SuppressWarnings({ "unused", "FieldCanBeLocal" })
    private final AuthenticationResponse response = null;

    public NeedAuthenticationException(String hint) {
        // The hint is stored behind "Need to authenticate/".
        this("Need to authenticate/" + hint, 0);
    }

    /**
     * This constructor uses the hint as the message without the prefix; for example the
     * one-argument form with "token" gives "Need to authenticate/token (number of tries: 0)" from
     * getMessage.
     */
    public NeedAuthenticationException(final String hint, final int retryCount) {
        super(hint);
        this.retryCount = retryCount;
    }

    /**
     * Changes only the count shown by getMessage.
     */
    public void setRetryCount(final int i) {
        retryCount = i;
    }

    @Override
    public String getMessage() {
        return super.getMessage() + " (number of tries: " + retryCount + ")";
    }
}
