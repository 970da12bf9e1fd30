package de.sydevia.mobile.android.smslib.services.number;

import app.sms.ui.AppConstants;

/** Enum listing operations that may be performed on the NumberVerification Service. Used for error mapping. */
public enum NumberVerificationOperation implements NumberOperation {

    /*
        Submits a number for verification
     */
    UNDEFINED(""), SUBMIT_NUMBER("NumberVerificationService.SUBMIT_NUMBER"), /*
     Verifies the code submitted
      */
    VERIFY_NUMBER("NumberVerificationService.VERIFY_NUMBER"),

    /*
        Deletes a number from an account
     */
    DELETE_NUMBER("NumberVerificationService.DELETE_NUMBER"),

    /*
        Returns all verified numbers for an account
     */
    GET_NUMBERS("NumberVerificationService.GET_NUMBERS"),

    /*
        Checks the verification status of a number
     */
    CHECK_NUMBER("NumberVerificationService.CHECK_NUMBER"),

    /*
        Sets a number as default
     */
    SET_DEFAULT_NUMBER("NumberVerificationService.SET_DEFAULT_NUMBER");

    private String actionName;

    /**Create a new instance with the specified action name*/
    private NumberVerificationOperation(final String actionName) {
        this.actionName = actionName;
    }

    /**Gives the enum value name with the specified action name (or UNDEFINED)*/
    public static NumberVerificationOperation fromAction(final String action) {
        for (final NumberVerificationOperation task : values()) {
            if (task.toString().equals(action))
                return task;
        }
        return UNDEFINED;
    }

    /**Gives the full action name; i.e. the actionName with the current app's action prefix prepended*/
    @Override
    public String toString() {
        // The prefix is read on every call. UNDEFINED's empty name makes its string the bare
        // prefix.
        return AppConstants.getInstance().getActionPrefix() + this.actionName;
    }
}
