/*
 * Base receiver for the verification SMS. It listens for the app's SMS-received action and gives
 * AbstractSmsReceiver the pattern and sender address used for matching, leaving onPatternMatched
 * to subclasses.
 */
package de.alritor.mobile.android.sms.activities.wizards;

import android.content.IntentFilter;

import app.sms.ui.AppConstants;

import de.sydevia.mobile.android.smslib.services.AbstractSmsReceiver;

import java.util.regex.Pattern;

public abstract class VerificationSmsReceiver extends AbstractSmsReceiver {

    public static final IntentFilter smsFilter = new IntentFilter(AppConstants.getInstance().getSmsReceivedAction());

    /**
     * The digits after "lautet " form group 1; the greedy ".+" before it picks the last such
     * occurrence.
     */
    static final Pattern codePattern = Pattern.compile(".*?Best\u00e4tigungscode.+lautet (\\d+).+?Mailportal-Team.*?");

    @Override
    protected Pattern getPattern() {
        return codePattern;
    }

    @Override
    protected String getSenderAddress() {
        return "Mailportal SMS";
    }
}
