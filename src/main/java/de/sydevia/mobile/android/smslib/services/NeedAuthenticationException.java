package de.sydevia.mobile.android.smslib.services;

import org.apache.http.auth.AuthenticationException;

public class NeedAuthenticationException extends AuthenticationException {

    private int retryCount = 0;
    @SuppressWarnings({ "unused", "FieldCanBeLocal" })
    private final AuthenticationResponse response = null;

    public NeedAuthenticationException(String hint) {
        // The hint only reaches the two-argument constructor. The stored message is always "Need
        // to authenticate".
        this("Need to authenticate/" + hint, 0);
    }

    public NeedAuthenticationException(final String hint, final int retryCount) {
        super("Need to authenticate");
        this.retryCount = retryCount;
    }

    public void setRetryCount(final int i) {
        retryCount = i;
    }

    @Override
    public String getMessage() {
        // For example, three tries give "Need to authenticate (number of tries: 3)".
        return super.getMessage() + " (number of tries: " + retryCount + ")";
    }
}
