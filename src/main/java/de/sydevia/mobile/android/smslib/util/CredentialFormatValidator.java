/*
 * Static holder for one ICredentialFormatValidator; getInstance returns null until inject is
 * called, and each later inject replaces the previous implementation.
 */
package de.sydevia.mobile.android.smslib.util;

/**
 * Holds the injected validator for credential formats.
 */
public final class CredentialFormatValidator {

    private static ICredentialFormatValidator instance;

    private CredentialFormatValidator() {
    }

    public static void inject(ICredentialFormatValidator implementation) {
        instance = implementation;
    }

    public static ICredentialFormatValidator getInstance() {
        return instance;
    }

    /**
     * Contract the injected implementation fulfils for usernames and passwords.
     */
    public interface ICredentialFormatValidator {

        String getValidUser(String username);

        String getMinimalUser(String username);

        boolean isValidPassword(String password);

    }
}
