/*
 * Intent-driven service for the number verification operations. processIntent maps the intent's
 * action string to a NumberVerificationOperation and reads the number, resend flag and code from
 * the extras. It builds the one matching NumberRequest subclass and passes it, in a list, to
 * executeActions. The action and extra-name constants are the strings callers must use, and the
 * static block registers NumberErrorFormatter with ServiceErrorFactory when the class loads.
 */
package de.sydevia.mobile.android.smslib.services.number;

import android.content.Intent;
import android.os.Bundle;

import app.sms.ui.AppConstants;
import app.messaging.notify.AppLogger;
import app.messaging.notify.NumberUtil;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;

import java.util.ArrayList;

/** Service for verifying and managing the numbers of an account */
public class NumberVerificationService2 extends AbstractService<NumberOperation, NumberResponse> {

    public NumberVerificationService2() {
        initKeys();
    }

    public static void initKeys() {}

    /** Actions */
    public static final String SUBMIT_NUMBER_ACTION = NumberVerificationOperation.SUBMIT_NUMBER.toString();

    public static final String VERIFY_NUMBER_ACTION = NumberVerificationOperation.VERIFY_NUMBER.toString();

    public static final String DELETE_NUMBER_ACTION = NumberVerificationOperation.DELETE_NUMBER.toString();

    public static final String GET_NUMBERS_ACTION = NumberVerificationOperation.GET_NUMBERS.toString();

    public static final String CHECK_NUMBER_ACTION = NumberVerificationOperation.CHECK_NUMBER.toString();

    public static final String SET_DEFAULT_NUMBER_ACTION = NumberVerificationOperation.SET_DEFAULT_NUMBER.toString();

    /**
     * These constants are computed once at class load through AppConstants.getInstance(), so that
     * instance must be ready before this class is first used. Unlike the legacy fields they are
     * final and include SET_DEFAULT_NUMBER.
     */
    public static final String BROADCAST_ACTION = AppConstants.getInstance().actionOf("NumberVerificationService.BROADCAST_SERVICE_RESPONSE");

    // call params
    public static final String NUMBER_EXTRA = AppConstants.getInstance().extraOf("NUMBER");

    public static final String RESEND_EXTRA = AppConstants.getInstance().extraOf("RESEND");

    public static final String VERIFY_CODE_EXTRA = AppConstants.getInstance().extraOf("VERIFY_CODE");

    static {
        ServiceErrorFactory.registerHandler(new NumberErrorFormatter());
    }

    @Override
    protected String getBroadcastAction() {
        return BROADCAST_ACTION;
    }

    @Override
    protected void processIntent(Intent intent) {
        AppLogger.logVerbose("NumberVerificationService2", intent.toString());

        String action = intent.getAction();
        // fromAction compares against the full prefixed name, so the intent action must equal one
        // of the *_ACTION constants exactly. Anything else yields UNDEFINED and ends at the final
        // else, where no request is built.
        NumberVerificationOperation taskType = NumberVerificationOperation.fromAction(action);
        Bundle params = intent.getExtras();
        ArrayList<NumberRequest> service_actions = new ArrayList<NumberRequest>();

        AppLogger.logInfo("NumberVerificationService2", "command " + (taskType != null ? taskType.toString() : "<null action>"));

        NumberRequest command;

        // number extra - in national format
        String number = null;
        if (params != null && params.containsKey(NUMBER_EXTRA)) {
            try {
                // If formatNational throws NumberFormatException, the error is only logged and
                // number stays null. That null is then handed to whichever request is built.
                number = NumberUtil.formatNational(params.getString(NUMBER_EXTRA));
            } catch (NumberFormatException e) {
                AppLogger.logVerboseWithError("NumberVerificationService2", "", e);
            }
        }

        if (taskType == NumberVerificationOperation.SUBMIT_NUMBER) {
            // The resend flag defaults to false when the extra is missing.
            boolean resend = params.getBoolean(RESEND_EXTRA, false);

            command = new SubmitNumberRequest(this, number, resend);
            service_actions.add(command);
        } else if (taskType == NumberVerificationOperation.VERIFY_NUMBER) {
            // Uses the three-argument VerifyNumberRequest constructor, so no default number is
            // sent with the code.
            String code = params.getString(VERIFY_CODE_EXTRA);
            command = new VerifyNumberRequest(this, number, code);
            service_actions.add(command);
        } else if (taskType == NumberVerificationOperation.DELETE_NUMBER) {
            command = new DeleteNumberRequest(this, number);
            service_actions.add(command);
        } else if (taskType == NumberVerificationOperation.GET_NUMBERS) {
            command = new GetNumbersRequest(this);
            service_actions.add(command);
        } else if (taskType == NumberVerificationOperation.CHECK_NUMBER) {
            command = new CheckNumberRequest(this, number);
            service_actions.add(command);
        } else if (taskType == NumberVerificationOperation.SET_DEFAULT_NUMBER) {
            command = new SetDefaultNumberRequest(this, number);
            service_actions.add(command);
        } else {
            return; // illegal action
        }

        // The list holds exactly one request whenever this line is reached.
        this.executeActions(service_actions);
    }

    @Override
    protected boolean shouldBroadcastResponses() {
        // Returns true for every operation and outcome.
        return true;
    }
}
