/*
 * Runs the wizard step where the user picks, enters or deletes the phone number used as SMS
 * sender, with a subclass supplying the views through the abstract getters. Phone-number work goes
 * to a background service through intents, and its results come back as broadcasts that
 * onReceiveServiceBroadcast routes to the handle* methods. The Next button normalizes the input to
 * E.164 and either accepts an already verified number or submits it for verification. A set of
 * managed dialogs, keyed by the DIALOG_* ids, offers choosing, adding and deleting numbers. The
 * cached number list, the "preferences" keys senderNumber and senderNumberNew, sender_delete and
 * the fetch flag carry state between these steps.
 */
package de.sydevia.mobile.android.smslib.app.wizards;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.model.Phone;
import de.sydevia.mobile.android.smslib.model.VerifiedNumber;
import de.sydevia.mobile.android.smslib.model.VerifiedNumberList;
import de.sydevia.mobile.android.smslib.services.SMSNotificationReceiver;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService2;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceAction;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceHelper;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceResponse;
import de.sydevia.mobile.android.smslib.util.ContactsHelper;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.NumberUtil;
import de.sydevia.mobile.android.smslib.util.PhoneNumberFormattingTextWatcher;
import de.sydevia.mobile.android.smslib.util.Utils;
import de.sydevia.mobile.android.smslib.view.AlertDialogButtonClickListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractLoginWizardSender extends AbstractWizard {

    public static final int MENU_HELP = 100;

    /**
     * Request code for the contact picker; onActivityResult acts only on results carrying this
     * code.
     */
    protected static final int PICK_CONTACT_REQUEST = 0;
    /**
     * Dialog ids are passed to showDialog and removeDialog, and onCreateDialog and onPrepareDialog
     * switch on them; removeDialog before a later showDialog makes the dialog be built again with
     * fresh content.
     */
    protected static final int DIALOG_SENDER = 1;
    protected static final int DIALOG_NEW_NUMBER = 2;
    protected static final int DIALOG_DELETE_VERIFIED_NUMBER = 3;
    protected static final int DIALOG_DELETE_CONFIRMATION = 4;
    protected static final int DIALOG_SENDNUMBER_PROGRESS = 5;
    protected static final int MAX_DIALOG_ID = 4;
    private static final String TAG = AbstractLoginWizardSender.class.getSimpleName();
    /**
     * Private "preferences" store: senderNumber holds the accepted sender, senderNumberNew the
     * number last submitted for verification.
     */
    private SharedPreferences settings;

    private Button buttonNext;
    /**
     * Numbers from the last GET_NUMBERS response, or the parcelled copy after recreation; the Next
     * button and the dialogs read it.
     */
    private VerifiedNumberList numbers;
    /**
     * Rebuilt each time the sender chooser is created, so an index from the chooser maps straight
     * into it.
     */
    private ArrayList<String> senderNumberChoiceList;
    private String senderSelection;
    private EditText sender;
    private TextView error;

    private ProgressBar mProgress;
    private int mProgressStatus = 0;
    private Handler mHandler = new Handler();

    /**
     * Text that showError puts on screen; the error handlers set it just before calling showError.
     */
    private CharSequence errorMessage;
    @Deprecated
    private boolean hasAnswered = false;
    /**
     * Set only when the user confirms a deletion; handleDeleteNumberResponse uses it to tell a
     * confirmed deletion from one that must be followed by a resubmit.
     */
    private boolean verifiedDelete = false;
    private boolean getNumbers = false;
    private boolean hasBeenVerified = false;
    /**
     * Number picked in the delete dialog, in the display form of toStringArrayAll; spaces are
     * stripped before it goes to the service.
     */
    private String sender_delete;
    // Used for contact picking with onActivityResult()
    private String new_sender_from_contacts;
    /**
     * Kept across recreation so showSenderInput can show the error again instead of hiding it.
     */
    private boolean hasErrorAppeared = false;
    private String numberToBeVerified = "";
    private static final String STATE = AbstractLoginWizardSender.class.getName();
    private static final String STATE_ERROR = "error";
    private static final String STATE_NEEDTOFETCHVERINUMS = "needToFetchVerifiedNumbers";

    private String webdeAccountLevel;
    /**
     * Gate for getVerifiedNumbers: true on a fresh start and after every submit, delete or failed
     * response, so the next fetch reloads the list.
     */
    private boolean needToFetchVerifiedNumbers;
    /**
     * Last number taken from the Next button, in E.164 form when it could be parsed.
     */
    protected String newNum;

    private static final String STATE_NUBMERS = "state:numbers";

    boolean proceed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        numbers = new VerifiedNumberList();
        // onRestoreInstanceState runs after onCreate, so on recreation the flag is still false
        // when getVerifiedNumbers runs below and no fetch is sent; the parcelled list is used
        // instead.
        if (savedInstanceState == null) {
            needToFetchVerifiedNumbers = true;
        } else {
            numbers = savedInstanceState.getParcelable(STATE_NUBMERS);
        }

        sender = getViewSenderInput();
        // Tapping the input field or its button opens the sender chooser instead of editing in
        // place.
        sender.setOnClickListener(senderDialogClick);
        sender.addTextChangedListener(new PhoneNumberFormattingTextWatcher(this));
        error = getViewErrorMessage();

        Button btnSenderInput = getViewSenderButton();
        btnSenderInput.setOnClickListener(senderDialogClick);
        buttonNext = getViewNextButton();
        buttonNext.setOnClickListener(buttonNextClickListener);
        senderNumberChoiceList = new ArrayList<String>();
        // Mode 0 is Context.MODE_PRIVATE.
        settings = getSharedPreferences("preferences", 0);
        TextView tmpText = getViewHeadline();
        WizardStateSingleton.setSetupStepInfo(tmpText, getString(R.string.step), getString(R.string.sender));
        setSenderInfoText();

        // The fetch is asynchronous; refreshSender fills the field from the numbers cached by
        // NumberVerificationServiceHelper right away, and handleGetNumbersResponse refreshes it
        // again when the reply arrives.
        getVerifiedNumbers();
        refreshSender();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Flags go into a nested bundle under STATE, while the list is parcelled at the top level,
        // where onCreate reads it.
        Bundle state = new Bundle();
        state.putBoolean(STATE_ERROR, hasErrorAppeared);
        state.putBoolean(STATE_NEEDTOFETCHVERINUMS, needToFetchVerifiedNumbers);
        outState.putParcelable(STATE_NUBMERS, numbers);
        outState.putBundle(STATE, state);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only the flags are restored here; the list was already read in onCreate.
        if (savedInstanceState.containsKey(STATE)) {
            Bundle state = savedInstanceState.getBundle(STATE);
            hasErrorAppeared = state.getBoolean(STATE_ERROR);
            needToFetchVerifiedNumbers = state.getBoolean(STATE_NEEDTOFETCHVERINUMS);
        }
    }

    @Override
    public boolean isRegisterServiceBroadcastReceiver() {
        // Returning true, together with getServiceBroadcastActions, lets the base wizard deliver
        // the verification service's responses to onReceiveServiceBroadcast.
        return true;
    }

    @Override
    public void getServiceBroadcastActions(List<String> actions) {
        super.getServiceBroadcastActions(actions);
        actions.add(NumberVerificationService2.BROADCAST_SERVICE_RESPONSE);
    }

    @Override
    public void onReceiveServiceBroadcast(Context context, Intent intent) {
        super.onReceiveServiceBroadcast(context, intent);

        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        if (NumberVerificationService2.BROADCAST_SERVICE_RESPONSE.equals(action)) {
            Parcelable parcel = extras.getParcelable(NumberVerificationService2.BROADCAST_EXTRA_SERVICE_RESPONSE);
            NumberVerificationServiceResponse response = new NumberVerificationServiceResponse(parcel);
            // Successful DELETE and SUBMIT replies mark the list stale; GET_NUMBERS replaces it.
            // On failure, 400 and 403 show a translated service error, and any other code, for
            // example 500, is logged and shows the generic no-internet text.
            if (response.isSuccess()) {
                // DELETE_NUMBER finished.
                if (response.action == NumberVerificationServiceAction.DELETE_NUMBER) {
                    this.needToFetchVerifiedNumbers = true;
                    this.handleDeleteNumberResponse();
                }
                // SUBMIT_NUMBER finished.
                else if (response.action == NumberVerificationServiceAction.SUBMIT_NUMBER) {
                    this.needToFetchVerifiedNumbers = true;
                    this.handleAddNumbersResponse();
                }
                // GET_NUMBERS finished
                else if (response.action == NumberVerificationServiceAction.GET_NUMBERS) {
                    this.handleGetNumbersResponse(response.getVerifiedNumbers());
                }
            } else {
                needToFetchVerifiedNumbers = true;
                // if the error was during SUBMIT_NUMBER remove the "senderNumberNew" preference
                // which was set in sendNumber() before calling the service, so it won't be
                // left inside for next try.
                if (response.action == NumberVerificationServiceAction.SUBMIT_NUMBER) {
                    Utils.compatEditor(settings.edit()).remove("senderNumberNew").apply();
                }
                switch (response.getStatusCode()) {
                case HttpURLConnection.HTTP_BAD_REQUEST:
                case HttpURLConnection.HTTP_FORBIDDEN:
                    this.handleErrorResponse(response.getErrorType(), response.getErrorExplaination());
                    break;
                default:
                    Log.w(TAG, "unexpected errorCode:" + response.getStatusCode());
                    this.handleUnexpectedResponse();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The SMS notification receiver stays off while this step is in front and is turned back
        // on when the step pauses.
        SMSNotificationReceiver.disable(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SMSNotificationReceiver.enable(this);
    }

    /**
     * Hides any error and opens the chooser; clearFocus keeps the field from taking input itself.
     */
    protected View.OnClickListener senderDialogClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText sender = getViewSenderInput();
            sender.clearFocus();
            error.setVisibility(View.GONE);
            showDialog(DIALOG_SENDER);
        }
    };

    /**
     * If the number is found in the list and verified, it is saved as senderNumber and the wizard
     * moves on with no service call. If it is found but unverified, it is submitted with the
     * resend flag. If it is not in the list, it is resent when it equals the stored
     * senderNumberNew and submitted fresh otherwise. For example, a new number goes out with
     * isRetry false, and pressing Next again with the same number after that submit sends it with
     * isRetry true.
     */
    protected View.OnClickListener buttonNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hasErrorAppeared = false;
            newNum = getViewSenderInput().getText().toString();

            String newNumE164;
            try {
                Phone phone = new Phone(newNum);
                newNumE164 = phone.getNumberE164();
            } catch (NumberParseException ex) {
                newNumE164 = newNum;
            }

            newNum = newNumE164;

            boolean hasVerifiedNumber = false;
            boolean needsRetry = false;

            if (numbers != null) {
                for (VerifiedNumber num : numbers) {
                    // The comparison ignores case and uses each entry's E.164 form, so it only
                    // matches input that was normalized the same way.
                    if (num.getNumberE164().equalsIgnoreCase(newNum)) {
                        hasVerifiedNumber = true;
                        needsRetry = !num.isVerified();
                        break;
                    }
                }
            }

            if (hasVerifiedNumber && !needsRetry) {
                // commit writes synchronously, so the choice is stored before the next step
                // starts.
                settings.edit().putString("senderNumber", newNum).commit();
                showNextWizard();
            } else {
                String earlierTry = settings.getString("senderNumberNew", "");
                if (needsRetry || TextUtils.isEmpty(earlierTry) || !newNum.equals(earlierTry)) {
                    sendNumber(newNum, needsRetry);
                } else { // Try same number as earlier try
                    sendNumber(newNum, true);
                }
            }
        }
    };

    protected abstract Button getViewSenderButton();

    protected abstract EditText getViewSenderInput();

    protected abstract TextView getViewHeadline();

    protected abstract TextView getViewSenderInfo();

    protected abstract TextView getViewErrorMessage();

    protected abstract Button getViewNextButton();

    /**
     * Refreshes the Next button state and keeps the error visible only while hasErrorAppeared is
     * set.
     */
    private void showSenderInput() {
        checkCanEnableNextButton();
        if (hasErrorAppeared) {
            showError();
        } else {
            error.setVisibility(View.GONE);
        }
    }

    protected void setSenderInfoText() {
        TextView verificationText = getViewSenderInfo();
        verificationText.setText(getString(R.string.enterMobileNumber_free));
    }

    /**
     * An empty field greys out the Next button and makes it unclickable. This is checked only at
     * the calls shown here: after a chooser pick, after accepting a new number and in the error
     * path.
     */
    private void checkCanEnableNextButton() {
        if (TextUtils.isEmpty(sender.getText())) {
            buttonNext.setTextColor(getResources().getColor(R.color.button_disabled_textColor));
            buttonNext.setClickable(false);
        } else {
            buttonNext.setTextColor(getResources().getColor(R.color.black));
            buttonNext.setClickable(true);
        }
    }

    void showError() {
        error.setText(errorMessage);
        // to make the links clickable.
        error.setMovementMethod(LinkMovementMethod.getInstance());
        error.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the number as senderNumberNew before the request, so Next and the chooser can
     * recognize it as an earlier try; a failed SUBMIT removes it again. Empty input is logged and
     * dropped, with no progress dialog.
     */
    void sendNumber(String number, boolean isRetry) {
        if (TextUtils.isEmpty(number)) {
            Log.e(TAG, "sendNumber number is empty");
            return;
        }

        Utils.compatEditor(settings.edit()).putString("senderNumberNew", number).apply();
        showDialog(DIALOG_SENDNUMBER_PROGRESS);
        submitNumber(number, isRetry);
    }

    /**
     * Sends the number as given to the delete action, whereas deleteVerifiedNumber strips spaces
     * first.
     */
    void deleteNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            Log.e(TAG, "deleteNumber number is empty");
            return;
        }
        Intent sendservice = new Intent(NumberVerificationService2.ACTION_DELETE_NUMBER);
        sendservice.putExtra(NumberVerificationService2.EXTRA_NUMBER, number);
        startService(sendservice);
    }

    @Override
    protected boolean showNextWizard() {
        // Marks the sender as settled before the base wizard moves on.
        hasBeenVerified = true;
        return super.showNextWizard();
    }

    void submitNumber(String number, boolean isRetry) {
        if (TextUtils.isEmpty(number)) {
            Log.e(TAG, "submitNumber number is empty");
            return;
        }

        Intent sendservice = new Intent(NumberVerificationService2.ACTION_SUBMIT_NUMBER);
        sendservice.putExtra(NumberVerificationService2.EXTRA_NUMBER, number);
        // The resend extra is only added when true, so its absence marks a first submission.
        if (isRetry) {
            sendservice.putExtra(NumberVerificationService2.EXTRA_RESEND, isRetry);
        }
        startService(sendservice);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Loads the preferences here as well, in case a dialog is built before onCreate has
        // assigned them.
        if (settings == null) {
            settings = getSharedPreferences("preferences", 0);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
        case DIALOG_SENDER: {
            builder.setTitle(R.string.chooseSender);
            // The choices are every known number plus the pending senderNumberNew when it is not
            // already listed, so a number that is still being verified can be picked.
            this.senderSelection = settings.getString("senderNumberNew", "");
            senderNumberChoiceList.clear();
            final String[] nums = numbers.toStringArrayAll();
            for (String n : nums) {
                senderNumberChoiceList.add(n);
            }

            if (!TextUtils.isEmpty(senderSelection) && !senderNumberChoiceList.contains(senderSelection)) {
                senderNumberChoiceList.add(senderSelection);
            }

            // User can add if he has less than max allowed
            if (nums.length < ApplicationConstants.getInstance().getMaxVerifiedNumbers()) {
                builder.setNeutralButton(R.string.newNumber, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DIALOG_SENDER);
                        showDialog(DIALOG_NEW_NUMBER);
                    }
                });
            }

            // -1 leaves no item checked; with exactly one choice, index 0 is preselected.
            int selItem = -1;

            // Only select directly if there is only one option
            if (senderNumberChoiceList.size() == 1) {
                selItem = 0;
            }
            builder.setSingleChoiceItems(senderNumberChoiceList.toArray(new String[] {}), selItem,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // A pick writes the number into the field, updates the Next button and
                            // closes the chooser.
                            try {
                                senderSelection = senderNumberChoiceList.get(item);
                                refreshSender(senderSelection);
                            } catch (ArrayIndexOutOfBoundsException ex) {
                                refreshSender("");
                                senderSelection = null;
                            }
                            checkCanEnableNextButton();
                            removeDialog(DIALOG_SENDER);
                        }
                    });
            // Only offer deletion of numbers if at least 2 are registered (keep one)
            if (nums.length > 1) {
                builder.setNegativeButton(R.string.deleteNumber, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDialog(DIALOG_DELETE_VERIFIED_NUMBER);
                    }
                });
            }
            return builder.create();
        }
        case DIALOG_NEW_NUMBER: {

            // The positive button gets a null listener here and its real listener in onShow, so a
            // tap with invalid input leaves the dialog open instead of letting it close on its
            // own.
            AlertDialog.Builder newNumberBuilder = new AlertDialog.Builder(this);
            newNumberBuilder.setTitle(R.string.enterNewNumber);

            // Inflate a layout with the appropriate input method
            View newNumber = getLayoutInflater().inflate(R.layout.new_number, null);

            newNumberBuilder.setView(newNumber);
            EditText editNumber = (EditText) newNumber.findViewById(R.id.new_number);
            editNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher(this));

            newNumberBuilder.setNegativeButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.i(TAG, "cancel");
                            // Remove this dialog and go back to main
                            removeDialog(DIALOG_NEW_NUMBER);
                            showDialog(DIALOG_SENDER);
                        }
                    });

            newNumberBuilder.setNeutralButton(R.string.chooseFromContacts,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The picked contact returns through onActivityResult, which reopens
                            // this dialog; onPrepareDialog then puts the number into the field.
                            startActivityForResult(ContactsHelper.getPickContactIntent(), PICK_CONTACT_REQUEST);
                        }
                    });

            newNumberBuilder.setPositiveButton(R.string.ok, null);

            final AlertDialog alert = newNumberBuilder.create();
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new AlertDialogButtonClickListener((AlertDialog) dialog) {
                        @Override
                        public void onClick(AlertDialog dialog, int whichButton) {
                            // The text is parsed, checked with isValidNumber and written to the
                            // sender field in INTERNATIONAL format; a parse failure or an invalid
                            // number shows the same field error and keeps the dialog open.
                            EditText editNumber = (EditText) dialog.findViewById(R.id.new_number);
                            String newNumber = editNumber.getText().toString();

                            try {
                                editNumber.setError(null);

                                Phonenumber.PhoneNumber phoneNumber = NumberUtil.parse(newNumber);

                                if (!PhoneNumberUtil.getInstance().isValidNumber(phoneNumber)) {
                                    editNumber.setError(getString(R.string.invalid_input));
                                } else {
                                    newNumber = NumberUtil
                                            .formatNumber(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                                    refreshSender(newNumber);
                                    dialog.dismiss();
                                    checkCanEnableNextButton();
                                }
                            } catch (NumberParseException | NumberFormatException e) {
                                editNumber.setError(getString(R.string.invalid_input));
                            }
                        }
                    });
                }
            });

            // Opens the soft keyboard together with the dialog.
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            return alert;
        }
        case DIALOG_DELETE_VERIFIED_NUMBER: {

            builder.setTitle(R.string.chooseSenderDelete);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeDialog(DIALOG_DELETE_VERIFIED_NUMBER);
                    showDialog(DIALOG_SENDER);
                }
            });

            final String[] verifiedNums = numbers.toStringArrayAll();
            // Picking an item only records sender_delete; the actual delete waits for the Delete
            // and confirmation buttons.
            builder.setSingleChoiceItems(verifiedNums, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    sender_delete = verifiedNums[item];
                }
            });

            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeDialog(DIALOG_DELETE_VERIFIED_NUMBER);
                    showDialog(DIALOG_DELETE_CONFIRMATION);
                }
            });

            return builder.create();
        }
        case DIALOG_DELETE_CONFIRMATION: {
            builder.setTitle(R.string.confirm_delete_title);

            // A null selection shows as an empty string in the confirmation message.
            String delFormatter = sender_delete;
            if (delFormatter == null) {
                delFormatter = "";
            }

            builder.setMessage(getString(R.string.confirm_delete_message, delFormatter));
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Set before the request, so the DELETE response is treated as a user
                    // deletion.
                    verifiedDelete = true;
                    removeDialog(DIALOG_DELETE_CONFIRMATION);
                    deleteVerifiedNumber();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeDialog(DIALOG_DELETE_CONFIRMATION);
                    showDialog(DIALOG_DELETE_VERIFIED_NUMBER);
                }
            });
            return builder.create();
        }
        case DIALOG_SENDNUMBER_PROGRESS: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.dialog_progress_title);
            progressDialog.setMessage(getResources().getString(R.string.dataIsSend));
            progressDialog.setIndeterminate(true);
            // The progress dialog can be cancelled; otherwise the add and error handlers remove
            // it.
            progressDialog.setCancelable(true);
            return progressDialog;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * If verifiedDelete is false, newNum is first copied into senderNumberNew and then submitted
     * without the resend flag. If it is true, the number is dropped from the helper's store, the
     * sender is cleared when it equals the deleted number, and the list is fetched again; the
     * receiver has already set the fetch flag.
     */
    protected void handleDeleteNumberResponse() {
        Log.i(TAG, "number deleted");
        removeDialog(DIALOG_SENDER);
        if (newNum != null) {
            Utils.compatEditor(settings.edit()).putString("senderNumberNew", newNum).apply();
            newNum = null;
        }
        if (!verifiedDelete) {
            String senderNumberNew = settings.getString("senderNumberNew", "");
            submitNumber(senderNumberNew, false);
        } else {
            NumberVerificationServiceHelper.deleteVerifiedNumber(this, this.sender_delete);
            // Remove both delete num from sender and verified numbers if sender num is equal to delete
            // num.
            if (settings.getString("senderNumber", "").equals(sender_delete)) {
                refreshSender("");
                settings.edit().putString("senderNumber", "").commit();
            }
            getVerifiedNumbers();
        }
    }

    /**
     * A successful submit closes the progress dialog and moves on at once; the number is still
     * only stored as senderNumberNew.
     */
    protected void handleAddNumbersResponse() {
        Log.i(TAG, "number added");
        hasAnswered = true;
        removeDialog(DIALOG_SENDNUMBER_PROGRESS);
        showNextWizard();
    }

    protected void handleGetNumbersResponse(VerifiedNumberList numbers) {
        // The existing list object is filled in place rather than replaced, so later state saving
        // parcels the new contents.
        this.numbers.clear();
        this.numbers.addAll(numbers);

        // The helper's store is replaced before refreshSender, because refreshSender reads its
        // numbers from there.
        NumberVerificationServiceHelper.clearVerifiedNumbers(this);
        NumberVerificationServiceHelper.saveVerifiedNumbers(this, numbers);
        refreshSender();
    }

    protected void handleUnexpectedResponse() {
        // Catches response codes other than 400 and 403. The flag and text are set after
        // showSenderInput, and showError at the end makes the message visible.
        showSenderInput();
        this.errorMessage = (CharSequence) getString(R.string.noInternetError);
        this.hasErrorAppeared = true;
        removeDialog(DIALOG_SENDNUMBER_PROGRESS);
        showError();
    }

    protected void handleErrorResponse(ServiceError error, String responseBody) {
        Log.e(TAG, responseBody);
        // ServiceErrorFactory turns the service's error type into user-facing text; the raw body
        // is only logged.
        this.errorMessage = ServiceErrorFactory.getErrorTranslation(this, error);
        this.showSenderInput();
        this.hasErrorAppeared = true;
        removeDialog(DIALOG_SENDNUMBER_PROGRESS);
        this.showError();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick counts; a contact without a number yields an empty string, which
        // still reopens the new-number dialog.
        if ((requestCode == PICK_CONTACT_REQUEST) && (resultCode == RESULT_OK)) {
            Log.i(TAG, "" + data.getDataString());
            String number = ContactsHelper.getNumberFromPickedContact(this, data.getData());
            if (number == null) {
                number = "";
            }
            new_sender_from_contacts = number;
            showDialog(DIALOG_NEW_NUMBER);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DIALOG_SENDER:
            break;
        case DIALOG_NEW_NUMBER:
            EditText new_number = (EditText) dialog.findViewById(R.id.new_number);
            new_number.setText(this.new_sender_from_contacts);
            new_sender_from_contacts = "";
            break;
        }
        super.onPrepareDialog(id, dialog);
    }

    void deleteVerifiedNumber() {
        // nothing to delete if no number was chosen in the delete dialog
        if (TextUtils.isEmpty(sender_delete)) {
            Log.e(TAG, "deleteVerifiedNumber number is empty");
            return;
        }
        Intent sendservice = new Intent(NumberVerificationService2.ACTION_DELETE_NUMBER);
        // Spaces in the display form are removed, so a spaced string goes to the service as one
        // run of characters.
        sendservice.putExtra(NumberVerificationService2.EXTRA_NUMBER, sender_delete.replaceAll(" ", ""));
        startService(sendservice);
    }

    /**
     * Uses the helper's stored numbers: the first verified one, preferring the default, otherwise
     * the first entry, otherwise empty. The field is left blank while the number picked for
     * deletion is the saved sender.
     */
    void refreshSender() {
        final VerifiedNumberList numbers = NumberVerificationServiceHelper.readVerifiedNumbers(this);
        String refresh = "";
        final VerifiedNumber firstVerifiedPreferDefault = numbers.getFirstVerifiedPreferDefault();
        if (firstVerifiedPreferDefault != null) {
            refresh = firstVerifiedPreferDefault.getNumberE164();
        } else if (numbers.size() > 0) {
            final VerifiedNumber num = numbers.get(0);
            refresh = num.getNumberE164();
        }

        // keep empty if number to be deleted is the current sender
        if (!TextUtils.isEmpty(sender_delete) && settings.getString("senderNumber", "")
                .equals(sender_delete)) {
            refresh = "";
        }

        refreshSender(refresh);
    }

    private void refreshSender(final String refresh) {
        // Cleared first, so an empty value leaves the field blank instead of keeping the old text.
        sender.setText(null);
        if (!TextUtils.isEmpty(refresh)) {
            sender.setText(refresh, TextView.BufferType.EDITABLE);
        }
    }

    void getVerifiedNumbers() {
        // The flag is cleared before sending, so repeated calls issue one GET_NUMBERS until a
        // response sets it again.
        if (needToFetchVerifiedNumbers) {
            needToFetchVerifiedNumbers = false;
            Intent sendservice = new Intent(NumberVerificationService2.ACTION_GET_NUMBERS);
            startService(sendservice);
        }
    }

}
