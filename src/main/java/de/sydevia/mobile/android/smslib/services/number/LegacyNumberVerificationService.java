/*
 * Holds number verification action strings in mutable static fields. They stay null until
 * initActions fills them from NumberVerificationOperation names and an AppConstants-derived
 * broadcast action.
 */
package de.sydevia.mobile.android.smslib.services.number;

import android.app.IntentService;

import app.sms.ui.AppConstants;

/** Legacy number verification service, holding the action names */
@Deprecated
public abstract class LegacyNumberVerificationService extends IntentService {

    /** Actions */
    public static String SUBMIT_ACTION;

    public static String VERIFY_ACTION;

    public static String DELETE_ACTION;

    public static String GET_ACTION;

    public static String CHECK_ACTION;

    public static String BROADCAST_ACTION;

    /**
     * Must run once AppConstants.getInstance() can supply the action prefix. Each value is that
     * prefix plus the operation's action name, as NumberVerificationOperation.toString builds it.
     * Calling it again overwrites the fields, and SET_DEFAULT_NUMBER has no field here.
     */
    public static void initActions() {
        SUBMIT_ACTION = NumberVerificationOperation.SUBMIT_NUMBER.toString();
        VERIFY_ACTION = NumberVerificationOperation.VERIFY_NUMBER.toString();
        DELETE_ACTION = NumberVerificationOperation.DELETE_NUMBER.toString();
        GET_ACTION = NumberVerificationOperation.GET_NUMBERS.toString();
        CHECK_ACTION = NumberVerificationOperation.CHECK_NUMBER.toString();
        BROADCAST_ACTION = AppConstants.getInstance().actionOf("NumberVerificationService.BROADCAST_SERVICE_RESPONSE");
    }

    /** Creates an IntentService without a worker thread name. */
    protected LegacyNumberVerificationService() {
        super(null);
    }

}
