/*
 * Wizard step in which the user picks, adds or deletes the sender phone number. Listing, adding
 * and deleting numbers are requests sent with startService to NumberVerificationService2. Their
 * results come back as broadcasts handled in onAction, which routes them to onNumberAdded,
 * onNumberDeleted, setVerifiedNumbers or the error paths. Subclasses supply the views through the
 * find methods, and onCreate attaches the listener classes of this package, which move the user
 * between the numbered dialogs built in onCreateDialog. Shared state links the steps:
 * senderNumbers holds the service list, the preference "senderNumber" the chosen sender and
 * "senderNumberNew" the number awaiting submission, while selectedSender marks the number to
 * delete.
 */
package app.sender.wizard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.contacts.PhoneNumber;
import app.data.model.PhoneNumberList2;
import app.messaging.notify.AppLogger;
import app.messaging.notify.ContactsHelper;
import app.messaging.notify.PhoneNumberWatcher;
import app.messaging.notify.SmsUtils;
import app.resources2.ColorIds;
import app.resources2.LayoutIds;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.sms.ui.AppConstants;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;
import de.sydevia.mobile.android.smslib.services.SMSNotificationReceiver;
import de.sydevia.mobile.android.smslib.services.number.NumberResponse;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationOperation;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService2;
import de.sydevia.mobile.android.smslib.services.number.VerifiedNumbers;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSenderWizard extends AbstractWizard {

    protected static final String TAG = "AbstractLoginWizardSender";

    /**
     * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog; the
     * listener classes use the public ones to move from one dialog to the next.
     */
    public static final int DIALOG_CHOOSE_SENDER = 1;
    public static final int DIALOG_NEW_NUMBER = 2;
    public static final int DIALOG_DELETE_NUMBER = 3;
    public static final int DIALOG_CONFIRM_DELETE = 4;
    protected static final int DIALOG_PROGRESS = 5;
    /**
     * Saved-instance key for the sender list; when a saved state exists, onCreate reads the list
     * back from it instead of requesting it.
     */
    public static final String STATE_VERIFIED_NUMBERS = "state:numbers";
    /**
     * Key of the nested bundle that carries the error flag and the pending-fetch flag across
     * instance-state save and restore.
     */
    private static final String PREF_POPUP_ERROR = "de.sydevia.mobile.android.smslib.app.wizards.AbstractLoginWizardSender";

    private int retryCount = 0;

    private EditText numberInput;
    private Button submitButton;
    /**
     * Text shown by showStatus; onNoInternet and showError set it before showing it.
     */
    private CharSequence statusMessage;
    TextView statusView;
    private Handler handler = new Handler();
    SharedPreferences prefs;
    /**
     * Set from "senderNumberNew" when the choose dialog is built, then overwritten by the row
     * picked in it.
     */
    String pendingSender;
    /**
     * Rows of the choose-sender dialog in display order; SenderSelectListener maps the clicked
     * index back through this list, so it must match the array given to setSingleChoiceItems.
     */
    ArrayList<String> senderChoices;
    /**
     * Number picked from contacts; onPrepareDialog copies it into the new-number dialog and then
     * clears it, so it is used once.
     */
    private String newNumberText;
    /**
     * Number read from the input on submit, in E.164 form when it parses; onNumberDeleted stores
     * it as "senderNumberNew".
     */
    protected String enteredNumber;
    @Deprecated
    private boolean numberAdded = false;
    /**
     * Set by DeleteConfirmListener; onNumberDeleted uses it to tell a user-confirmed delete from
     * other delete results.
     */
    boolean deleteConfirmed = false;
    private boolean sendPending = false;

    /**
     * Numbers last received from the service; they fill both the choose and the delete dialogs and
     * are searched on submit.
     */
    PhoneNumberList2 senderNumbers;
    /**
     * When true, the next checkSuperCalled call requests the number list; it is set on a fresh
     * start and after every submit or delete response.
     */
    private boolean needToFetchNumbers;
    private boolean dirty = false;
    /**
     * Decides in refreshStatus whether the status view stays visible; it is cleared on each submit
     * and saved with the instance state.
     */
    boolean hasError = false;
    private String pendingText = "";
    /**
     * Number marked in the delete dialog; it feeds the delete request and the confirmation text,
     * and it is used to clear the stored sender.
     */
    String selectedSender;

    /**
     * Subclasses return the views of their own layout; onCreate calls each finder once and keeps
     * the results, and OpenDialogListener calls findNumberInput again.
     */
    protected abstract EditText findNumberInput();

    protected abstract TextView findStatusView();

    protected abstract Button findSubmitButton();

    protected abstract Button findSenderButton();

    protected abstract TextView findHintView();

    protected abstract TextView findStepView();

    /**
     * Shared by the number field and the sender button, so a tap on either opens the choose-sender
     * dialog.
     */
    protected View.OnClickListener openDialogListener = new OpenDialogListener(this);

    protected View.OnClickListener submitListener = new SubmitNumberListener(this);

    boolean ready = false;

    /**
     * Clearing first means a null or empty text leaves the field blank; any other text is set as
     * editable.
     */
    void setInputText(String text) {
        numberInput.setText(null);
        if (!TextUtils.isEmpty(text)) {
            numberInput.setText(text, TextView.BufferType.EDITABLE);
        }
    }

    /**
     * Tells the base wizard that this step receives service broadcasts, which are delivered to
     * onAction.
     */
    @Override
    public boolean usesServiceBroadcasts() {
        return true;
    }

    /**
     * Runs on a successful submit response: it closes the progress dialog and continues through
     * checkForAppUpdate, which also marks the step dirty.
     */
    protected void onNumberAdded() {
        AppLogger.logInfo(TAG, "number added");
        numberAdded = true;
        removeDialog(DIALOG_PROGRESS);
        checkForAppUpdate();
    }

    protected void onNumberDeleted() {
        AppLogger.logInfo(TAG, "number deleted");
        removeDialog(DIALOG_CHOOSE_SENDER);
        // A number typed before the delete becomes the pending new number, so it can be submitted
        // below when the delete was not user-confirmed.
        if (enteredNumber != null) {
            SmsUtils.asCompatEditor(prefs.edit())
                    .putString("senderNumberNew", enteredNumber)
                    .apply();
            enteredNumber = null;
        }
        // Without a confirmed delete, the delete result only makes way for the pending number:
        // that number is resubmitted without the resend flag, and nothing else is cleared.
        if (!deleteConfirmed) {
            String toBeSend = prefs.getString(
                    "senderNumberNew", "");
            submitNumber(toBeSend, false);
            return;
        }

        // clear the stored sender if it was the deleted number
        VerifiedNumbers.removeVerifiedNumber(this, selectedSender);
        String sender_pref = prefs.getString(
                "senderNumber", "");
        if (sender_pref.equals(selectedSender)) {
            setInputText("");
            prefs.edit().putString("senderNumber", "")
                    .commit();
        }
        // Requests the updated list; onAction set needToFetchNumbers before calling this method.
        checkSuperCalled();
    }

    /**
     * Sends the delete request for selectedSender with its spaces removed, so "+49 170 1234567"
     * goes out as "+491701234567"; the result comes back to onAction as DELETE_NUMBER.
     */
    void applyActionBarSettings() {
        Intent intent = new Intent(NumberVerificationService2.DELETE_NUMBER_ACTION);
        intent.putExtra(NumberVerificationService2.NUMBER_EXTRA,
                selectedSender.replaceAll(" ", ""));
        startService(intent);
    }

    /**
     * Marks the step dirty before the base check; both a successful add and a submit of an already
     * verified number pass through here.
     */
    @Override
    protected boolean checkForAppUpdate() {
        dirty = true;
        return super.checkForAppUpdate();
    }

    /**
     * Used for every failure status other than 400 or 403. refreshStatus runs while hasError still
     * holds its old value and may hide the view, and showStatus then shows the new message.
     */
    protected void onNoInternet() {
        refreshStatus();
        statusMessage = getString(StringResources.noInternetError);
        hasError = true;
        removeDialog(DIALOG_PROGRESS);
        showStatus();
    }

    /**
     * The message is set before refreshStatus, so a view already in the error state shows the new
     * text at once; the number is only logged.
     */
    protected void showError(ServiceError error, String number) {
        AppLogger.logDebug(TAG, number);
        statusMessage = ServiceErrorFactory.getErrorMessage(this, error);
        refreshStatus();
        hasError = true;
        removeDialog(DIALOG_PROGRESS);
        showStatus();
    }

    /**
     * Replaces both the in-memory list and the persisted store with the service's list, then
     * recomputes the default input from the store.
     */
    protected void setVerifiedNumbers(PhoneNumberList2 numbers) {
        senderNumbers.clear();
        senderNumbers.addAll(numbers);
        VerifiedNumbers.clearVerifiedNumbers(this);
        VerifiedNumbers.saveVerifiedNumbers(this, numbers);
        loadSelectedSender();
    }

    void showStatus() {
        statusView.setText(statusMessage);
        // LinkMovementMethod makes links inside the message clickable.
        statusView.setMovementMethod(LinkMovementMethod.getInstance());
        statusView.setVisibility(View.VISIBLE);
    }

    /**
     * Records the number as "senderNumberNew" before submitting, so a failed submit can clear it
     * and a repeat submit of the same number carries the resend flag.
     */
    void sendNumber(String number, boolean needVerification) {
        if (TextUtils.isEmpty(number)) {
            AppLogger.logDebug(TAG, "sendNumber number is empty");
            return;
        }
        SmsUtils.asCompatEditor(prefs.edit())
                .putString("senderNumberNew", number)
                .apply();
        showDialog(DIALOG_PROGRESS);
        submitNumber(number, needVerification);
    }

    /**
     * The base class sees every action first; only the broadcast from NumberVerificationService2
     * is handled here, and its response says which operation ran.
     */
    @Override
    public void onAction(Context context, Intent intent) {
        super.onAction(context, intent);
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if (NumberVerificationService2.BROADCAST_ACTION.equals(action)) {
            Parcelable response = extras
                    .getParcelable(AbstractService.broadcastResponseExtra);
            NumberResponse numberResponse = new NumberResponse(response);
            if (numberResponse.isSuccess()) {
                if (numberResponse.action == NumberVerificationOperation.DELETE_NUMBER) {
                    // Successful submits and deletes only flag a refetch here; the fetch itself
                    // happens on the next checkSuperCalled call.
                    needToFetchNumbers = true;
                    onNumberDeleted();
                } else if (numberResponse.action == NumberVerificationOperation.SUBMIT_NUMBER) {
                    needToFetchNumbers = true;
                    onNumberAdded();
                } else if (numberResponse.action == NumberVerificationOperation.GET_NUMBERS) {
                    // A fetched list replaces the stored numbers and, unlike submit and delete,
                    // flags no refetch.
                    setVerifiedNumbers(numberResponse.getNumbers());
                }
            } else {
                // Any failure flags a refetch; a failed submit also drops the pending
                // "senderNumberNew", so the next submit of that number is not sent as a resend.
                needToFetchNumbers = true;
                if (numberResponse.action == NumberVerificationOperation.SUBMIT_NUMBER) {
                    SmsUtils.asCompatEditor(prefs.edit())
                            .remove("senderNumberNew")
                            .apply();
                }
                // Status codes 400 and 403 show the service error message; every other code is
                // logged and reported as a missing connection.
                switch (numberResponse.getStatusCode2()) {
                    case 400:
                    case 403:
                        showError(numberResponse.getError(), numberResponse.getNumber());
                        break;
                    default:
                        AppLogger.logWarn(TAG,
                                "unexpected errorCode:"
                                        + numberResponse.getStatusCode2());
                        onNoInternet();
                        break;
                }
            }
        }
    }

    /**
     * Adds the service broadcast to the registered actions so that onAction receives number
     * responses.
     */
    @Override
    public void onActionsRegistered(List<String> actions) {
        super.onActionsRegistered(actions);
        actions.add(NumberVerificationService2.BROADCAST_ACTION);
    }

    /**
     * The resend extra is attached only when true, so a first submission goes out without the
     * extra at all.
     */
    void submitNumber(String number, boolean isVerification) {
        if (TextUtils.isEmpty(number)) {
            AppLogger.logDebug(TAG, "submitNumber number is empty");
            return;
        }
        Intent intent = new Intent(NumberVerificationService2.SUBMIT_NUMBER_ACTION);
        intent.putExtra(NumberVerificationService2.NUMBER_EXTRA, number);
        if (isVerification)
            intent.putExtra(NumberVerificationService2.RESEND_EXTRA, isVerification);
        startService(intent);
    }

    protected void setHintText() {
        findHintView().setText(getString(StringResources.enterMobileNumber_free));
    }

    /**
     * A find method that returns null fails here, since every view is used at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start requests the list. A recreated activity takes the saved list and leaves
        // needToFetchNumbers to onRestoreInstanceState, which runs after onCreate.
        senderNumbers = new PhoneNumberList2();
        if (savedInstanceState == null)
            needToFetchNumbers = true;
        else {
            senderNumbers = (PhoneNumberList2) savedInstanceState
                    .getParcelable(STATE_VERIFIED_NUMBERS);
        }

        numberInput = findNumberInput();
        numberInput.setOnClickListener(openDialogListener);
        numberInput.addTextChangedListener(new PhoneNumberWatcher(this));

        statusView = findStatusView();

        findSenderButton().setOnClickListener(openDialogListener);

        submitButton = findSubmitButton();
        submitButton.setOnClickListener(submitListener);

        senderChoices = new ArrayList<String>();

        // Must be set before loadSelectedSender, which may read the stored sender.
        prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        WizardState.setProgressTitle(findStepView(), getString(StringResources.step),
                getString(StringResources.sender));

        setHintText();

        checkSuperCalled();

        // Fills the input from the persisted numbers, which may be older than the list just
        // requested; setVerifiedNumbers repeats this when the list arrives.
        loadSelectedSender();
    }

    /**
     * Sends at most one list request per raised flag; clearing the flag before the request keeps
     * repeated calls from queuing duplicates.
     */
    void checkSuperCalled() {
        if (needToFetchNumbers) {
            needToFetchNumbers = false;
            startService(new Intent(NumberVerificationService2.GET_NUMBERS_ACTION));
        }
    }

    /**
     * Loads prefs here when it is still null, so building a dialog does not depend on onCreate
     * having run.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (prefs == null) {
            prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case DIALOG_CHOOSE_SENDER:
                builder.setTitle(StringResources.chooseSender);

                pendingSender = prefs.getString(
                        "senderNumberNew", "");
                senderChoices.clear();
                String[] numbers = senderNumbers.getNumberStrings();
                for (String n : numbers) {
                    senderChoices.add(n);
                }

                // The pending new number is listed even when the service list lacks it, so a
                // number just submitted can still be chosen; it is never added twice.
                if (!TextUtils.isEmpty(pendingSender)
                        && !senderChoices.contains(pendingSender)) {
                    senderChoices.add(pendingSender);
                }

                // The add button appears only while the service list holds fewer numbers than the
                // configured count; with a count of 3, two numbers allow adding and three do not.
                int retryCount = AppConstants.getInstance().getRetryCount();
                if (numbers.length < retryCount)
                    builder.setNeutralButton(StringResources.newNumber, new AddNumberListener(this));
                // A single row is pre-checked; with any other count, nothing is checked (-1).
                int checkedItem = -1;
                if (senderChoices.size() == 1)
                    checkedItem = 0;
                builder.setSingleChoiceItems(senderChoices.toArray(new String[0]),
                        checkedItem, new SenderSelectListener(this));

                // Delete is offered only when the service list holds at least two numbers.
                if (numbers.length > 1)
                    builder.setNegativeButton(StringResources.deleteNumber,
                            new ShowDialogClickListener(this));

                return builder.create();
            case DIALOG_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setTitle(StringResources.dialog_progress_title);
                dialog.setMessage(getResources().getString(StringResources.dataIsSend));
                dialog.setIndeterminate(true);
                // Cancelable, so the user can leave it before the service answers; onNumberAdded,
                // showError and onNoInternet remove it.
                dialog.setCancelable(true);
                return dialog;
            case DIALOG_NEW_NUMBER:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(StringResources.enterNewNumber);
                View view = getLayoutInflater().inflate(LayoutIds.new_number,
                        null);
                builder.setView(view);
                EditText editText = (EditText) view.findViewById(ViewIds.new_number);
                editText.addTextChangedListener(new PhoneNumberWatcher(this));
                builder.setNegativeButton(getString(StringResources.cancel),
                        new CancelNewNumberListener(this));
                builder.setNeutralButton(StringResources.chooseFromContacts,
                        new ContactPickListener(this));
                // No listener is set here; NewNumberShowListener takes over this button's clicks
                // once the dialog is shown, so invalid input keeps the dialog open.
                builder.setPositiveButton(StringResources.ok, null);
                final AlertDialog newNumberDialog = builder.create();
                newNumberDialog.setOnShowListener(new NewNumberShowListener(this));
                newNumberDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                return newNumberDialog;
            case DIALOG_DELETE_NUMBER:
                builder.setTitle(StringResources.chooseSenderDelete);
                builder.setNegativeButton(StringResources.cancel, new CancelDeleteListener(this));
                String[] choices = senderNumbers.getNumberStrings();
                // The same array backs both the list and SenderChoiceListener, so a clicked index
                // maps to the number shown.
                builder.setSingleChoiceItems(choices, -1, new SenderChoiceListener(this, choices));
                builder.setPositiveButton(StringResources.delete, new ConfirmDeleteListener(this));
                return builder.create();
            case DIALOG_CONFIRM_DELETE:
                builder.setTitle(StringResources.confirm_delete_title);
                // When no number was marked in the delete dialog, the message gets an empty
                // number.
                String message = selectedSender;
                if (message == null)
                    message = "";
                builder.setMessage(getString(StringResources.confirm_delete_message, message));
                builder.setPositiveButton(StringResources.delete, new DeleteConfirmListener(this));
                builder.setNegativeButton(StringResources.cancel, new CancelDeleteConfirmListener(this));
                return builder.create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * The new-number dialog is reused, so each showing copies in the contact-picked text and then
     * clears it; a later opening through the add button starts empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == DIALOG_NEW_NUMBER) {
            EditText editText = (EditText) dialog.findViewById(ViewIds.new_number);
            editText.setText(newNumberText);
            newNumberText = "";
        }

        super.onPrepareDialog(id, dialog);
    }

    /**
     * Request code 0 is the contact pick started by ContactPickListener; a contact without a
     * readable number reopens the dialog with an empty field.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {// handle contact search result
            if (resultCode == RESULT_OK) {
                AppLogger.logInfo(TAG, "" + data.getDataString());
                String number = ContactsHelper.getNumberFromContact(this, data.getData());
                if (number == null) {
                    number = "";
                }
                newNumberText = number;
                showDialog(DIALOG_NEW_NUMBER);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SMSNotificationReceiver.notifyAsync(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SMSNotificationReceiver.notifyIfPreferenceEnabled(this);
    }

    /**
     * Restores the flags written by onSaveInstanceState. Because this runs after onCreate, a
     * refetch restored as pending waits for the next checkSuperCalled call.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey(PREF_POPUP_ERROR)) {
            Bundle error = savedInstanceState.getBundle(PREF_POPUP_ERROR);
            hasError = error.getBoolean("error");
            needToFetchNumbers = error.getBoolean("needToFetchVerifiedNumbers");
        }
    }

    /**
     * The list is saved directly so that onCreate can skip the fetch; the two flags go into a
     * nested bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle error = new Bundle();
        error.putBoolean("error", hasError);
        error.putBoolean("needToFetchVerifiedNumbers", needToFetchNumbers);
        outState.putParcelable(STATE_VERIFIED_NUMBERS, senderNumbers);
        outState.putBundle(PREF_POPUP_ERROR, error);
    }

    /**
     * The button is clickable only when the input has text, and its label color matches; only
     * clickability changes, not the enabled state.
     */
    final void updateSubmitButton() {
        boolean enabled = false;
        if (TextUtils.isEmpty(numberInput.getText())) {
            submitButton.setTextColor(getResources().getColor(
                    ColorIds.button_disabled_textColor));
            enabled = false;
        } else {
            submitButton.setTextColor(getResources().getColor(
                    ColorIds.black));
            enabled = true;
        }
        submitButton.setClickable(enabled);
    }

    /**
     * Keeps the status view shown while an error is flagged and hides it otherwise.
     */
    private void refreshStatus() {
        updateSubmitButton();
        if (hasError)
            showStatus();
        else
            statusView.setVisibility(View.GONE);
    }

    /**
     * Picks the preferred stored number, else the first one, else an empty string, each in E.164
     * form.
     */
    void loadSelectedSender() {
        PhoneNumberList2 numbers = VerifiedNumbers.getVerifiedNumbers(this);
        PhoneNumber pn = numbers.getPreferredNumber();

        String newSender = "";
        if (pn != null)
            newSender = pn.getE164Format();
        else {
            if (numbers.size() > 0)
                newSender = numbers.get(0).getE164Format();
        }

        // When the stored sender equals selectedSender, the number marked for deletion, the field
        // is cleared instead.
        if (!TextUtils.isEmpty(selectedSender)) {
            String currentSender = prefs.getString(
                    "senderNumber", "");
            if (currentSender.equals(selectedSender)) {
                newSender = "";
            }
        }

        setInputText(newSender);
    }

}
