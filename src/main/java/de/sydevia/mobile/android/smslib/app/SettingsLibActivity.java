/*
 * Provides the settings screen of an SMS app: it loads stored credentials, the sender number and
 * notification preferences into views, and drives sender-number verification through a chain of
 * numbered managed dialogs. User actions send intents to a number-verification service and an SMS
 * send service. Their answers come back as broadcasts in onReceiveServiceBroadcast, which closes
 * the progress dialog and, depending on the response action, opens the next dialog or rewrites the
 * stored verified numbers. State between dialogs and callbacks is kept in fields such as
 * new_sender, sender_delete and the static verifiedDelete flag, so a new number passes through
 * delete, then submit, then code verification. Preference edits share one editor, which is
 * committed in onPause, after activity results and in several response branches.
 */
package de.sydevia.mobile.android.smslib.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.model.AbstractCapabilitesInfo;
import de.sydevia.mobile.android.smslib.model.Phone;
import de.sydevia.mobile.android.smslib.model.VerifiedNumber;
import de.sydevia.mobile.android.smslib.model.VerifiedNumberList;
import de.sydevia.mobile.android.smslib.services.AbstractServiceAction;
import de.sydevia.mobile.android.smslib.services.GMXResponseHandler;
import de.sydevia.mobile.android.smslib.services.IServiceBinder;
import de.sydevia.mobile.android.smslib.services.IServiceResponseListener;
import de.sydevia.mobile.android.smslib.services.IServiceResponseProvider;
import de.sydevia.mobile.android.smslib.services.SMSNotificationReceiver;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService2;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceAction;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceHelper;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceResponse;
import de.sydevia.mobile.android.smslib.services.sms.SMSSendService;
import de.sydevia.mobile.android.smslib.services.utils.RegisterFreeMessageFragment;
import de.sydevia.mobile.android.smslib.services.utils.UnregisterFreeMessageFragment;
import de.sydevia.mobile.android.smslib.util.ContactsHelper;
import de.sydevia.mobile.android.smslib.util.CredentialFormatValidator;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;
import de.sydevia.mobile.android.smslib.util.Data;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.NumberUtil;
import de.sydevia.mobile.android.smslib.util.PhoneNumberFormattingTextWatcher;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;
import de.sydevia.mobile.android.smslib.view.AlertDialogButtonClickListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers as service connection, response listener and fragment task callback, but the task
 * callbacks and handleResponse do nothing here; the results the screen reacts to arrive as
 * broadcasts.
 */
public abstract class SettingsLibActivity extends LibActivity implements ServiceConnection, IServiceResponseListener, RegisterFreeMessageFragment.TaskCallbacks, UnregisterFreeMessageFragment.TaskCallbacks {
	private static final String TAG = "SettingsLibActivity";
	
	/**
	 * Request codes that onActivityResult uses to tell a picked contact from a picked ringtone.
	 */
	private static final int PICK_CONTACT_REQUEST = 0;
	private static final int REQUEST_CHOOSE_SOUND_CONVERSION_OPEN = 5;

    /**
     * Bundle keys for showDialog(int, Bundle); onPrepareDialog(int, Dialog, Bundle) reads them
     * back to fill the generic and bank-data error dialogs.
     */
    private static final String DIALOGDATA_TITLE = "DIALOGDATA_TITLE";
    private static final String DIALOGDATA_MESSAGE = "DIALOGDATA_MESSAGE";
    /**
     * Key under which the single slot of selectedNumber is saved in onSaveInstanceState and
     * restored in onCreate.
     */
    private static final String STATE_SELECTED_NUMBER = "STATE_SELECTED_NUMBER";
    
    /**
     * Managed dialog ids. Every id must stay between 0 and MAX_DIALOG_ID, or
     * showDialogButDismissOthersFirst will not remove it before it shows another dialog.
     */
    private static final int DIALOG_GMX_CREDENTIALS = 0;
    private static final int DIALOG_NEW_NUMBER = 3;
    private static final int DIALOG_NEW_SENDER = 2;
    private static final int DIALOG_PROGRESS = 5;
    private static final int DIALOG_VERIFY_NUMBER = 4;    
    private static final int VERIFICATION_FAILED = 6;
    private static final int DIALOG_DELETE_VERIFIED_NUMBER = 7;
    private static final int DIALOG_DELETE_CONFIRMATION = 8;
    private static final int DIALOG_ERROR_BANKDATA = 20;
    private static final int DIALOG_GENERIC_ERROR = 19;
    
    /**
     * Upper bound of the removal loop. With the value 20, ids 0 through 20 are removed, which
     * covers the error dialogs 19 and 20.
     */
    private static final int MAX_DIALOG_ID = DIALOG_ERROR_BANKDATA;

    static final int MENU_HELP_ID = 100;
    
    /**
     * Static flag that deleteVerifiedNumber sets to true. The DELETE_NUMBER branch then deletes
     * locally and reloads instead of submitting. The GET_NUMBERS branch resets it and starts a
     * number check. Because it is static, it outlives the activity instance.
     */
    static boolean verifiedDelete = false;
	
	boolean isNewGMXAccount = false;
	/**
	 * Final one-element array whose single slot can still be reassigned; it is persisted through
	 * STATE_SELECTED_NUMBER.
	 */
	final String [] selectedNumber = new String[1];
	
	private EditText editUsername;
    private EditText editPassword;
    private Button buttonSoundConversationOpen;
    private CheckBox checkBoxVibration;
    private CheckBox checkBoxShakeGesture;
    private CheckBox checkBoxCrittercism;
    private EditText editSenderNumber;
    private Button buttonAbout;
    
    /**
     * Reloaded in onResume together with a fresh editor. Check box listeners, ringtone choices and
     * the service responses all write through this one editor, and their changes stay pending
     * until a commit.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    private String [] regNums;

    private int tempNotificationVolume = 0;
    private int tempAppVolume = 0;
    
    /**
     * Created in onCreate, so posted Runnables run later on the same thread's message queue, after
     * the current click callback has returned.
     */
    private Handler handler;
    
    /**
     * Ringtone picker intent built once in onCreate. Its existing-URI extra is overwritten before
     * each launch so that the picker marks the current choice.
     */
    private Intent chooseSoundIntent;
    
	//dialog
	private String new_sender_from_contacts;
	/**
	 * Number that is being deleted, submitted or verified. The chooser and new-number dialogs set
	 * it; deleteNumber, submitNumber, initVerification and the broadcast branches read it.
	 */
	private String new_sender;
	/**
	 * The user name and password typed in the credentials dialog. They are kept until the
	 * authentication broadcast writes them to the views and the credential store.
	 */
	private String new_email;
	private String new_password;
	/**
	 * Verification code from the verify dialog, which initVerification sends along with the
	 * number.
	 */
	private String new_verify_number;
	/**
	 * Window token of the last prepared input field, which initVerification uses to hide the soft
	 * keyboard.
	 */
	private IBinder window_token;
	/**
	 * Number picked in the delete list. The confirmation message shows it and deleteVerifiedNumber
	 * sends it.
	 */
	private String sender_delete;
	
	private TextView textViewInfoSoundConversationOpen;
	
    /**
     * Set only by getVerifiedNumbersAfterLogin, so that the next successful GET_NUMBERS reply
     * opens the sender chooser once and then clears the flag.
     */
    private boolean chooseVerifiedNumberAfterLogin = false;
    static int status;
    
	private Messenger messenger;
	
	/**
	 * Providers collected in onServiceConnected. This activity registers as listener on each one,
	 * and onServiceDisconnected unregisters it from all of them.
	 */
	private ArrayList<IServiceResponseProvider> binder = new ArrayList<IServiceResponseProvider>();
	
	/**
	 * Static so that it survives recreation of the dialogs. initVerification falls back to it when
	 * new_sender is null, and the verify dialog text also uses it.
	 */
	static String numberToBeVerified; // number entered in the new number dialog
	
	/**
	 * Taps on the user or password field open the credentials dialog instead of editing inline.
	 */
	private View.OnClickListener credentialsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showDialogButDismissOthersFirst(DIALOG_GMX_CREDENTIALS);
        }
        
    };

    private View.OnClickListener senderNumberClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onClickEditSenderNumber();
        }
        
    };
    
	
	/**
	 * Calls the static hook, which is empty in this class.
	 */
	public SettingsLibActivity() {
		initConstants();
	}
	
	public static void initConstants() {
		// Nothing to do here, abstract class...
	}
	
	/**
	 * Removes every managed dialog id from 0 to MAX_DIALOG_ID and ignores exceptions from ids that
	 * were never created. Because removal discards the instance, the next showDialog rebuilds the
	 * dialog through onCreateDialog with the current verified-number list.
	 */
	private void showDialogButDismissOthersFirst(int aDialogId) {
	    Log.i(TAG, "showing dialog " + aDialogId);
        for (int idx = 0; idx <= MAX_DIALOG_ID; idx++) {
            try
            {
                this.removeDialog(idx);
            }
            catch (Exception e)
            {
                // ignore
            }
            
        }
        this.showDialog(aDialogId);
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.settings;
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Looks up the views and builds the picker intent once. Settings are loaded here and again
        // in onResume.
        super.onCreate(savedInstanceState);
 
        this.handler = new Handler();
        
        // The picker offers only notification sounds and shows the system default notification
        // sound as its default entry.
        this.chooseSoundIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        this.chooseSoundIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        this.chooseSoundIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, R.string.settings_sound_choose_title);
        this.chooseSoundIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        
        this.editUsername = (EditText) this.findViewById(R.id.email_input);
        this.editPassword = (EditText) this.findViewById(R.id.password_input);
        this.editSenderNumber = (EditText) this.findViewById(R.id.sender_input);
        this.textViewInfoSoundConversationOpen = (TextView)findViewById(R.id.infoSoundConversationOpen);
        this.buttonSoundConversationOpen = (Button)findViewById(R.id.buttonSoundConversationOpen);
        this.checkBoxVibration = (CheckBox) this.findViewById(R.id.vibrationCheckBox);
        this.checkBoxShakeGesture = (CheckBox) this.findViewById(R.id.shakeGestureCheckBox);
        this.checkBoxCrittercism = (CheckBox) this.findViewById(R.id.crittercismOptOutCheckBox);
        this.buttonAbout = (Button) this.findViewById(R.id.about);
        
        TextView version = (TextView) findViewById(R.id.version);
        version.setText(this.getString(R.string.app_version_name));
        
        // After recreation, the selected number comes back from the saved state.
        if (savedInstanceState != null) {
        	this.selectedNumber[0] = savedInstanceState.getString(SettingsLibActivity.STATE_SELECTED_NUMBER);
        }
        
        
        this.settings = PreferencesHelper.getDefault(this);
        this.editor = this.settings.edit();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Settings and editor are re-obtained so the screen reflects values changed while the
        // activity was in the background.
        this.settings = PreferencesHelper.getDefault(this);
        this.editor = this.settings.edit();
        
        // load numbers
        if (isConnected() && CredentialLocker.hasCredentials(this))
        {
            getVerifiedNumbers();
        }
        
        this.showSettings();
    }

    @Override
    protected boolean isShowSettingsOptionsMenuItem() {
        return false;
    }
    
    @Override
    public boolean isRegisterServiceBroadcastReceiver() {
        // Returning true lets the base class register a receiver for the actions listed below, so
        // the service replies reach onReceiveServiceBroadcast.
        return true;
    }
    
    @Override
    public void getServiceBroadcastActions(List<String> actions) {
        // Keeps the base class actions and adds the response actions of the verification service
        // and the SMS send service.
        super.getServiceBroadcastActions(actions);
        actions.add(NumberVerificationService2.BROADCAST_SERVICE_RESPONSE);
        actions.add(SMSSendService.BROADCAST_SERVICE_RESPONSE);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceiveServiceBroadcast(Context context, Intent intent) {
        // Dispatches service replies. Verification replies are handled by action and by success;
        // every other broadcast is treated as an SMS send service reply with an HTTP-style error
        // code.
        super.onReceiveServiceBroadcast(context, intent);
        
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
                        
        try
        {
            // Any reply ends the wait. dismissDialog throws if the progress dialog was never
            // shown, and that exception is ignored.
            dismissDialog(DIALOG_PROGRESS);
        }
        catch (Exception e)
        {
            // ignore exception (dialog not shown)
        }
        
        if (NumberVerificationService2.BROADCAST_SERVICE_RESPONSE.equals(action))
        {
            // A missing parcel is only logged, and no branch below runs.
            Parcelable pracelResponse = extras.getParcelable(NumberVerificationService2.BROADCAST_EXTRA_SERVICE_RESPONSE);
            if (pracelResponse == null)
            {
                Log.w(TAG, NumberVerificationService2.BROADCAST_EXTRA_SERVICE_RESPONSE + " was null!");
            }
            else
            {
                NumberVerificationServiceResponse response = new NumberVerificationServiceResponse(pracelResponse);
                if (!response.isSuccess())
                {
                    // A failed code check calls the finish hook and shows VERIFICATION_FAILED,
                    // whose OK and cancel both reopen code entry.
                    if (response.action == NumberVerificationServiceAction.VERIFY_NUMBER)
                    {
                        onVerifyNewSenderNumberFinished();
                        
                        this.showDialogButDismissOthersFirst(VERIFICATION_FAILED);
                    }
                    else if (response.action == NumberVerificationServiceAction.CHECK_NUMBER)
                    {
                    	// A failed number check falls back to the stored list. For example, with A
                    	// set as default but unverified and B verified, the first loop finds
                    	// nothing and the second loop picks B. If no entry is verified, the field
                    	// and the stored sender are cleared.
                    	boolean hasVerifiedNumberSet = false;
                    	
                    	VerifiedNumberList numbers = NumberVerificationServiceHelper.readVerifiedNumbers(this);
                        if (numbers.size() > 0)
                        {
                            // first, use default number if available
                        	String num = null;
                        	for (VerifiedNumber verifiedNumber : numbers) {
                        		if (verifiedNumber.isDefault() && verifiedNumber.isVerified()) {
                        			num = verifiedNumber.getNumberE164();
                        			break;
                        		}
                        	}
                        	
                        	// if no number found so far, get first verified one
                        	if (num == null) {
                            	for (VerifiedNumber verifiedNumber : numbers) {
                            		if (verifiedNumber.isVerified()) {
                            			num = verifiedNumber.getNumberE164();
                            			break;
                            		}
                            	}                        		
                        	}
                                                                                        
                        	if (num != null) {
                        		this.editSenderNumber.setText(num);
                                this.editor.putString("senderNumber", num);
                                hasVerifiedNumberSet = true;
                        	}
                        }
                        
                        if (!hasVerifiedNumberSet)
                        {
                            // not verified anymore
                            this.editSenderNumber.setText("");
                            this.editor.remove("senderNumber");
                        }
                        // Writes either the chosen number or the removal.
                        this.editor.commit();
                        
                    }
                    else
                    {
                        // Any other failed action is shown as a translated generic error without
                        // the bank-data button.
                        ServiceError error = response.getErrorType();
                        CharSequence message = ServiceErrorFactory.getErrorTranslation(this, error);
                        this.showGenericErrorAlert(this.getString(R.string.settings_generic_error_title), message, false);
                    }
                }
                else
                {
                    // success
                    if (response.action == NumberVerificationServiceAction.SUBMIT_NUMBER)
                    {
                        // Submit succeeded, so the code entry dialog follows.
                        Log.i(TAG, new_sender + " added");
                        this.onVerifyNewSenderNumber(new_sender);
                    }
                    else if (response.action == NumberVerificationServiceAction.DELETE_NUMBER)
                    {
                        Log.i(TAG, new_sender + " deleted");
                        
                        // When the flag is false, the delete was the first step of the new-number
                        // flow, so new_sender is now submitted. When it is true, the number picked
                        // for deletion is removed locally and the list is reloaded.
                        if (!SettingsLibActivity.verifiedDelete) {
                            submitNumber();
                        } 
                        else 
                        {
                            NumberVerificationServiceHelper.deleteVerifiedNumber(this.settings, sender_delete);
                            
                            // clear number and get all numbers again
                            getVerifiedNumbers();
                        }
                    }
                    else if (response.action == NumberVerificationServiceAction.GET_NUMBERS)
                    {
                        // The server list replaces the stored verified numbers as a whole.
                        VerifiedNumberList numbers = response.getVerifiedNumbers();
                        Log.d(TAG, "got numbers " + numbers.toString());
                        
                        // save verified numbers
                        NumberVerificationServiceHelper.clearVerifiedNumbers(this.editor);
                        NumberVerificationServiceHelper.saveVerifiedNumbers(this.editor, numbers);
                        this.editor.commit();
                        
                        // if number in edit text field has not been verified anymore, get first number!
                        String senderNum = this.editSenderNumber.getText().toString();
                        // If the shown sender is no longer on the list, the first verified number
                        // is used, preferring the default. If there is none, both the owner phone
                        // and the sender number are removed.
                        if (!numbers.contains(senderNum))
                        {
                            VerifiedNumber veriNum = numbers.getFirstVerifiedPreferDefault();
                            if (veriNum != null)
                            {
                            	//use the first verified number available (preferrably the default one if set)
                                this.editSenderNumber.setText(veriNum.getNumberE164());
                                this.editor.putString("senderNumber", veriNum.getNumberE164()); 
                            }
                            else
                            {
                                // no verified numbers!
                                this.editor.remove("ownerPhone");
                                this.editor.remove("senderNumber");
                                this.editSenderNumber.setText("");
                            }
                            this.editor.commit();
                        }
                        
                        // A reload caused by deletion ends with a check of the stored sender, and
                        // the flag is reset first. Otherwise, right after login, the chooser opens
                        // once; it is shown without removing other dialogs.
                        if (SettingsLibActivity.verifiedDelete) {
                            SettingsLibActivity.verifiedDelete = false;
                            this.checkNumberIsVerified();
                        } else if (this.chooseVerifiedNumberAfterLogin) {
                            this.chooseVerifiedNumberAfterLogin = false;
                            this.showDialog(DIALOG_NEW_SENDER);
                        }
                    }
                    else if (response.action == NumberVerificationServiceAction.VERIFY_NUMBER)
                    {
                        // number is verified!!!
                        this.onVerifyNewSenderNumberFinished();
                                                
                        // display sender
                        this.editSenderNumber.setText(new_sender);
                        
                        // save as default sender
                        this.editor.putString("senderNumber", new_sender).commit();
                        try
                        {
                            // After a successful verification, the number is added locally,
                            // new_sender becomes an empty string, and the list is reloaded. If the
                            // number cannot be parsed, the local save is skipped but the reload
                            // still happens.
                            VerifiedNumber number = new VerifiedNumber(new_sender);
                            NumberVerificationServiceHelper.saveVerifiedNumber(this, number);
                            new_sender = "";
                        }
                        catch (NumberParseException e)
                        {
                            // ignore
                        }
                        
                        try
                        {
                            dismissDialog(DIALOG_PROGRESS);
                        }
                        catch (Exception e)
                        {
                            // ignore exception (dialog not shown)
                        }
                        this.getVerifiedNumbers();
                    }
                }
            }
            
        }
        else
        {
            // sms send service response
            String responseString = intent.getStringExtra("responseString");
            // Extras written by the SMS send service: the response text, body, response type and
            // an int error code, which defaults to 0 when absent.
            String responseBody = intent.getStringExtra("responseBody");
            String respTypeOrdinal = intent.getStringExtra("responseType");
            int errorCode = intent.getIntExtra("errorCode", 0);
            
            // For a 400 reply, the response text is matched by substring. For example, text
            // containing NUMBER_LIMIT gives the too-many-senders alert, and the two payment cases
            // show the deposit button. Text that matches nothing falls through to the no-network
            // message.
            if ((errorCode == 400) || (errorCode == HttpURLConnection.HTTP_BAD_REQUEST))
            {
                if (responseString.contains("PHONE_NUMBER_FORMAT"))
                {
                    this.showGenericErrorAlert(R.string.settings_bad_destination_title, R.string.settings_bad_destination_message, false);
                }
                else if (responseString.contains("NO_MAIL_CONTRACT") || responseString.contains("PAYMENT_BLACKLISTED"))
                {
                    this.showGenericErrorAlert(R.string.settings_invalid_payment_data_title, R.string.settings_invalid_payment_data_message, true);
                }
                else if (responseString.contains("NO_VALID_PAYMENT_DEFINED"))
                {
                    this.showGenericErrorAlert(R.string.settings_no_payment_data_title, R.string.settings_no_payment_data_message, true);
                }
                else if (responseString.contains("NUMBER_LIMIT"))
                {
                    this.showGenericErrorAlert(R.string.settings_too_many_senders_title, R.string.maxSenders, false);
                }
                else if (responseString.contains("500"))
                {
                    this.showGenericErrorAlert(R.string.settings_generic_error_title, R.string.settings_generic_error_message, false);
                }
                else
                {
                    this.showNoInternetErrorMessage();
                }
            }
            else if (errorCode == HttpURLConnection.HTTP_FORBIDDEN)
            {
                Log.e(TAG, "http response: " + respTypeOrdinal);
                this.showGMXAuthErrorMessage();
            }
            else if (SMSSendService.BROADCAST_SERVICE_RESPONSE.equals(intent.getAction()))
            {
                String reqTypeOrdinal = intent.getStringExtra("requestType");
                // A successful authentication reply shows the shortened user name, stores the
                // typed credentials, drops the old session and then fetches the numbers with
                // progress, so the chooser opens afterwards.
                if (SMSSendService.ACTION_AUTHENTICATION.equals(reqTypeOrdinal))
                {
                    this.editUsername.setText(CredentialFormatValidator.getInstance().getMinimalUser(this.new_email));
                    this.editUsername.refreshDrawableState();
                    this.editPassword.setText(this.new_password);
                    this.editPassword.refreshDrawableState();
                        
                    CredentialLocker.setCredentials(this, new_email, new_password);
                    AbstractServiceAction.invalidateSession(this); // remove old session
                        
                    this.getVerifiedNumbersAfterLogin();
                    
                    ((SmsLibApplication)getApplication()).getStatisticsApi().notifyStartup();

                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	outState.putString(SettingsLibActivity.STATE_SELECTED_NUMBER, this.selectedNumber[0]);
    	super.onSaveInstanceState(outState);
    }
    
	@Override
	protected boolean onStartContactSelectionActivity(Intent intent) {
		return false;		
	}

	@Override
	protected boolean onStartHomeActivity(Intent intent) {
		return false;
	}

	@Override
	protected boolean onStartInfoActivity(Intent intent) {
		return false;
	}
	
    @Override
    protected final boolean onStartRecommendActivity(Intent intent) {
        return false;
    }

	@Override
	protected final boolean onStartSettingsActivity(Intent intent) {
		return false;
	}
    
    /* Implementation of SMS verification process */

    protected void onClickEditSenderNumber() {
        // Posted so it runs after the click is handled. It reads the list from settings: a
        // non-empty list opens the chooser, and an empty one goes straight to new-number entry.
        this.handler.post(new Runnable() {

            @Override
            public void run() {
                VerifiedNumberList verifiedNumbers = NumberVerificationServiceHelper.readVerifiedNumbers(settings);
                if (verifiedNumbers.size() > 0)
                {
                    showDialogButDismissOthersFirst(DIALOG_NEW_SENDER);
                } 
                else
                {
                    onChangeSenderNumber();
                }
            }
            
        });
    }
    
    /**
     * Overridable hook; by default it opens the new-number dialog.
     */
    protected void onChangeSenderNumber() {
        enterNewNumber();
    }

    /**
     * The number argument is ignored here; only the code entry dialog is shown.
     */
    protected void onVerifyNewSenderNumber(String number) {
        this.showDialogButDismissOthersFirst(DIALOG_VERIFY_NUMBER);
    }

    /**
     * Called when a valid new sender number has been entered, before it is submitted for verification.
     */
    protected void onVerifyNewSenderNumberStart() {
        // no op
    }
    
    /**
     * Called when verification process has finished, either successful or not.
     */
    protected void onVerifyNewSenderNumberFinished() {
        // no op
    }
    
    /**
     * Fill the settings ui with the actual settings.
     */
    protected void showSettings() {
        CredentialFormatValidator.ICredentialFormatValidator cfv = CredentialFormatValidator.getInstance();
        // The credential store must be loaded before getUsername and getPassword return the
        // current values.
        CredentialLocker.loadCredentials(this);
        if (this.editUsername != null)
        {
            this.editUsername.setText(cfv.getMinimalUser(CredentialLocker.getUsername()));
        	this.editUsername.setOnClickListener(this.credentialsClickListener);
        }
        if (this.editPassword != null)
        {
        	this.editPassword.setText(CredentialLocker.getPassword());
        	this.editPassword.setOnClickListener(this.credentialsClickListener);
        }
        if (this.editSenderNumber != null)
        {
        	// The stored sender is shown only if it is on the cached verified list; otherwise the
        	// field keeps its current text.
        	VerifiedNumberList numbers = NumberVerificationServiceHelper.readVerifiedNumbers(this);
        	String senderNum = this.settings.getString("senderNumber", "");
        	if (numbers.contains(senderNum))
        	{
        		this.editSenderNumber.setText(senderNum);
        	}
        	this.editSenderNumber.setOnClickListener(this.senderNumberClickListener);
        }
        
        // new sms notification checkbox
        try
        {
            // The notification check box is optional. A layout without this id raises
            // NoSuchFieldError, which is caught and logged only in debug builds.
            CheckBox checkBoxNotifyNewSms = (CheckBox)this.findViewById(R.id.notificationNewSmsCheckBox);
            if (checkBoxNotifyNewSms != null)
            {
                // The listener is attached before setChecked. If setChecked changes the state, the
                // listener runs, stores the value and enables or disables the SMS notification
                // receiver to match. The stored default is true.
                checkBoxNotifyNewSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        editor.putBoolean("notifyNewSms", isChecked);
                        
                        // enable/disable sms notification receiver
                        if (isChecked) {
                            SMSNotificationReceiver.enable(SettingsLibActivity.this);
                        } else {
                            SMSNotificationReceiver.disable(SettingsLibActivity.this);
                        }
                    }
                    
                });
                checkBoxNotifyNewSms.setChecked(this.settings.getBoolean("notifyNewSms", true));
            }
        }
        catch (NoSuchFieldError e)
        {
            if (ApplicationConstants.DEBUG)
            {
                Log.w(TAG, "R.id.notificationNewSmsCheckBox not defined");
            }
        }
                
        // set button for conversation open ringtone
        Uri soundConversationOpen = this.getRingtoneUriFromSettings("sound_conversation_open");        
        this.buttonSoundConversationOpen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The URI is read again on each click, so the picker always opens on the current
				// choice.
				SettingsLibActivity.this.chooseSoundIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, getRingtoneUriFromSettings("sound_conversation_open"));
				SettingsLibActivity.this.startActivityForResult(chooseSoundIntent, REQUEST_CHOOSE_SOUND_CONVERSION_OPEN);
			}
        	
        });
        this.textViewInfoSoundConversationOpen.setText(this.getRingtoneTitle(soundConversationOpen));
                
        // check if vibration functionality is available
        boolean hasVibrate;
        // The availability check is used only above API level 10; older devices are assumed to
        // vibrate. Without a vibrator, the whole parent row of the check box is hidden.
        if(Build.VERSION.SDK_INT>10) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            hasVibrate = vibrator.hasVibrator();
        } else {
            hasVibrate = true;       
        }
        if(hasVibrate) {
            this.checkBoxVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    editor.putBoolean("vibration", isChecked);
                    
                }
                
            });
            this.checkBoxVibration.setChecked(this.settings.getBoolean("vibration", false));
        } else {
            ((View) this.checkBoxVibration.getParent()).setVisibility(View.GONE);        
        }
        
        this.checkBoxShakeGesture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                editor.putBoolean("shake_gesture", isChecked);
                
            }
            
        });
        
        this.checkBoxShakeGesture.setChecked(this.settings.getBoolean("shake_gesture", false));
        
        //Set the check state as stored
        this.checkBoxCrittercism.setChecked(!this.settings.getBoolean("crittercismOptOut", false));
        //react to user click
        this.checkBoxCrittercism.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override 
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("crittercismOptOut", !isChecked);                
            }   
        });        
        
        
        // The about button is optional in the layout.
        if (this.buttonAbout != null)
        {
        	this.buttonAbout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SettingsLibActivity.this.onClickButtonAbout();
				}
        		
        	});
        }
    }
    
    protected void onClickButtonAbout() {
    	// Opens the about URL from the application constants with a view intent.
    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ApplicationConstants.getInstance().getUrlAbout())));
    }
    
    /**
     * Get the default ringtone URI from the settings. If the setting is empty, the system default 
     * ringtone from the notification group is returned and saved in the settings. 
     * @param key The key of the settings entry.
     * @return The URI of the ringtone.
     */
    protected Uri getRingtoneUriFromSettings(String key) {
    	// An empty setting is replaced by the system default notification URI, which goes into the
    	// editor and stays pending until a commit. The stored word "silent" comes back as
    	// Uri.parse("silent").
    	String ringtoneUri = this.settings.getString(key, "");
    	if (TextUtils.isEmpty(ringtoneUri)) {
    		ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
    		this.editor.putString(key, ringtoneUri);
    	}
    	return Uri.parse(ringtoneUri);
    }
    
    /**
     * A null URI, an empty string or "silent" gives the mute label. Otherwise the title comes from
     * RingtoneManager, and a NullPointerException, where no ringtone exists at the URI, leaves the
     * title empty.
     */
    private String getRingtoneTitle(Uri uri) {
    	String title;
    	if(uri == null) {
    		title = this.getString(R.string.settings_sound_mute);
    	} else { 
    		String uriString = uri.toString();
    		if(TextUtils.isEmpty(uriString) || uriString.equals("silent")) {
    			title = this.getString(R.string.settings_sound_mute);
    		} else {
    			title = "";
    			try {
    				Ringtone ring = RingtoneManager.getRingtone(this, uri);
    				title = ring.getTitle(this);
    			} catch (NullPointerException npe) {
    				//no ringtone available at specified URI
    			}
    		}
    	}
    	return title;
    }
	
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        
        // Runs before every display of a managed dialog and re-reads the verified numbers, because
        // a dialog instance may have been created with an older list.
        final VerifiedNumberList verifiedNumbers = NumberVerificationServiceHelper.readVerifiedNumbers(this.settings);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
              
        switch (id)
        {

        // Refills the credentials dialog from the store on each display and keeps the password
        // field's window token for hiding the keyboard.
        case DIALOG_GMX_CREDENTIALS:
            EditText dialog_email_input = (EditText) dialog.findViewById(R.id.email_input);
            EditText dialog_gmx_pw = (EditText) dialog.findViewById(R.id.password_input);
            
            CredentialFormatValidator.ICredentialFormatValidator cfv = CredentialFormatValidator.getInstance();
            CredentialLocker.loadCredentials(this);
            dialog_email_input.setText(cfv.getMinimalUser(CredentialLocker.getUsername()));
            dialog_gmx_pw.setText(CredentialLocker.getPassword());
                        
            this.window_token=dialog_gmx_pw.getWindowToken();
            
            break;
        case DIALOG_NEW_SENDER:
            builder.setTitle(R.string.chooseSender);
            
            // use number verification helper to get numbers!
            String [] nums = verifiedNumbers.toStringArray();
            
            // Same limits as at creation: "new number" only while fewer numbers than the
            // configured maximum exist, and "delete" only with at least two numbers.
            if (nums.length < ApplicationConstants.getInstance().getMaxVerifiedNumbers()) {
                builder.setNeutralButton(R.string.newNumber, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onChangeSenderNumber();
                    }
                });
            }
            if(nums.length > 1) {
                builder.setNegativeButton(R.string.deleteNumber, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showDialogButDismissOthersFirst(DIALOG_DELETE_VERIFIED_NUMBER);
                    }
                });
            }

            // set current sender as selected number
            int index = 0;
            // Preselects the entry that matches the shown sender, ignoring case, and falls back to
            // index 0.
            for (int i = 0; i < nums.length; i++) {
                if (nums[i].toString().equalsIgnoreCase(this.editSenderNumber.getText().toString())) {
                    index = i;
                    break;
                }
            }
            
            builder.setSingleChoiceItems(nums, index, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    new_sender = verifiedNumbers.get(item).getNumberE164();
                    if (!new_sender.equals(editSenderNumber.getText().toString())){
                        // check if new sender is allowed
                        if (new_sender.equalsIgnoreCase(Data.WEB_NUMBER)) {
                            Log.d(TAG, "continue without sender");
                            dismissDialog(DIALOG_NEW_SENDER);
                            showNoSenderMessage();
                        } else {
                            // check if new sender is in list!
                            for(VerifiedNumber num : verifiedNumbers)
                            {
                                if (num.equals(new_sender))
                                {
                                    // new sender is already verified!
                                    editSenderNumber.setText(new_sender);
                                    SharedPreferences settings = getSharedPreferences("preferences", 0);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putString("senderNumber", new_sender);
                                    editor.commit();
                                    dismissDialog(DIALOG_NEW_SENDER);
                                    return;
                                }
                            }


                            // new sender not verified yet, start verification process
                            showDialogButDismissOthersFirst(DIALOG_PROGRESS);
                            // A number not yet on the list starts the chain: the progress dialog,
                            // then a delete of new_sender whose success reply triggers the submit.
                            deleteNumber();
                            // callback from service response broadcast once number has been deleted!!!
                        }
                    } else dismissDialog(DIALOG_NEW_SENDER);
                    
                }

            });
            builder.create();
            break;
        case DIALOG_NEW_NUMBER:
            // Puts the contact number into the field once; afterwards the field is filled with an
            // empty string.
            EditText new_number = (EditText)(dialog.findViewById(R.id.new_number));
            new_number.setText(new_sender_from_contacts);
            new_sender_from_contacts="";
            break;
            
        case DIALOG_VERIFY_NUMBER:
            this.window_token=dialog.findViewById(R.id.verify_number).getWindowToken();
            break;
            
        case DIALOG_DELETE_VERIFIED_NUMBER:
            // The delete list starts with nothing selected (-1). A tap stores the number and moves
            // on to the confirmation.
            builder.setSingleChoiceItems(verifiedNumbers.toStringArray(), -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    sender_delete = (verifiedNumbers.get(item)).toString();
                    showDialogButDismissOthersFirst(DIALOG_DELETE_CONFIRMATION);
                }
            });          
            builder.create();
            break;
        case DIALOG_DELETE_CONFIRMATION:
            String delFormatter;
            
            // With no number chosen, the confirmation message is formatted with an empty string.
            if (this.sender_delete == null) {
                delFormatter = "";
            } else {
                delFormatter = this.sender_delete;
            }
            builder.setMessage(this.getString(R.string.confirm_delete_message, delFormatter));
            builder.create();
            break;
        default:
            super.onPrepareDialog(id, dialog);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
                
        // Keeps the previous data reference in a local variable and sets the field to the shared
        // Data instance.
        Data data = this.data; 
        this.data = Data.getInstance(); 
        
        // Read once when the dialog is created and captured by the listeners. A later change only
        // takes effect after the dialog is removed and created again.
        final VerifiedNumberList verifiedNumbers = NumberVerificationServiceHelper.readVerifiedNumbers(this.settings);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Dialog layouts are inflated with the themed dialog context so that their views use the
        // dialog theme.
        LayoutInflater inflater = LayoutInflater.from(this.getThemedDialogContext());
        
        AlertDialog alert;
        switch (id)
        {
            
        case DIALOG_GMX_CREDENTIALS:
            View credentials = inflater.inflate(R.layout.credentials, null);
            builder.setView(credentials);
            final EditText dialog_email_input = (EditText) credentials.findViewById(R.id.email_input);
            final EditText dialog_gmx_pw = (EditText) credentials.findViewById(R.id.password_input);
            
            builder.setTitle(R.string.messageOptions);
            builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) 
                {
                    // Both fields must be non-empty and a network must be active. Otherwise a
                    // toast or the no-network alert is shown and nothing is sent.
                    if (dialog_email_input.getText().length() == 0 || dialog_gmx_pw.getText().length() == 0)
                    {
                        //password or email is missing
                        Toast.makeText(SettingsLibActivity.this, SettingsLibActivity.this.getString(R.string.settings_missing_credentials_message), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!isConnected())
                        {
                            SettingsLibActivity.this.showNoInternetErrorMessage();
                        }
                        else
                        {
                            // Posted work clears the shown sender and the local verified list so
                            // that numbers of the previous login are not offered, stores the
                            // credentials in their valid full form, shows the shortened form, and
                            // then shows the progress dialog.
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    editSenderNumber.getText().clear(); // clear main view!
                                    NumberVerificationServiceHelper.clearVerifiedNumbers(SettingsLibActivity.this);
                                    
                                    new_email = dialog_email_input.getText().toString();
                                    new_password = dialog_gmx_pw.getText().toString();
                                    
                                    CredentialFormatValidator.ICredentialFormatValidator cfv = CredentialFormatValidator.getInstance();
                                    dialog_email_input.setText(cfv.getMinimalUser(new_email));
                                    SettingsLibActivity.this.new_email = cfv.getValidUser(new_email);
                                    
                                    CredentialLocker.setCredentials(SettingsLibActivity.this, SettingsLibActivity.this.new_email, SettingsLibActivity.this.new_password);
                                    
                                    // Reloading the store makes new_email the user name exactly as
                                    // the store returns it.
                                    CredentialLocker.loadCredentials(SettingsLibActivity.this);
                                    new_email = CredentialLocker.getUsername();
                                    dialog_email_input.setText(cfv.getMinimalUser(CredentialLocker.getUsername()));
                                    
                                    showDialogButDismissOthersFirst(DIALOG_PROGRESS);
                                }
                                
                            });                                                    
                            
                            // The authentication request carries no extras; its result comes back
                            // as a broadcast whose requestType is ACTION_AUTHENTICATION.
                            final Intent sendservice = new Intent(SMSSendService.ACTION_AUTHENTICATION);
                            startService(sendservice);
                        }
                    }
                }

            });
            
            alert = builder.create(); 
            break;
        case DIALOG_NEW_SENDER:
            
            builder.setTitle(R.string.chooseSender);
            
            // use verified numbers array!
            
            if (verifiedNumbers.size() < ApplicationConstants.getInstance().getMaxVerifiedNumbers())
            {
                builder.setNeutralButton(R.string.newNumber, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onChangeSenderNumber();
                    }
                });
            }
            if(verifiedNumbers.size()>1)
            {
                builder.setNegativeButton(R.string.deleteNumber, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showDialogButDismissOthersFirst(DIALOG_DELETE_VERIFIED_NUMBER);
                    }
                });
            }

            // set current sender as selected number
            int index = 0;
            // Preselects the list entry that equals the current sender text and defaults to the
            // first entry.
            for(int i = 0; i < verifiedNumbers.size(); i++)
            {
                if(verifiedNumbers.get(i).equals(this.editSenderNumber.getText().toString()))
                {
                    index = i;
                    break;
                }
            }
            
            
            builder.setSingleChoiceItems(verifiedNumbers.toStringArray(), index, new DialogInterface.OnClickListener() 
            {

                public void onClick(DialogInterface dialog, int item)
                {
                    SettingsLibActivity.this.new_sender= verifiedNumbers.get(item).getNumberE164(); 
                    
                    // A different number that appears in the list, compared ignoring case, is
                    // saved as sender and the dialog is removed. Any other number goes through the
                    // delete-then-submit chain. Picking the current sender just removes the
                    // dialog.
                    if (!SettingsLibActivity.this.new_sender.equals(editSenderNumber.getText().toString()))
                    {
                        String[] nums = verifiedNumbers.toStringArray();
                        for(String num : nums)
                        {
                            if (num.toString().equalsIgnoreCase(SettingsLibActivity.this.new_sender))
                            {
                                editSenderNumber.setText(new_sender);
                                SharedPreferences settings = getSharedPreferences("preferences", 0);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("senderNumber", new_sender);
                                editor.commit();
                                removeDialog(DIALOG_NEW_SENDER);
                                return;
                            }
                        }
                        
                        
                        //check wether it is necessary to verify the new sender
                        showDialogButDismissOthersFirst(DIALOG_PROGRESS);
                        deleteNumber();
                    } 
                    else removeDialog(DIALOG_NEW_SENDER);
                    
                }

            });
            alert = builder.create();
            break;
        case DIALOG_NEW_NUMBER:
            View newNumber = inflater.inflate(R.layout.new_number, null);
            builder.setView(newNumber);
            EditText editNumber = (EditText) newNumber.findViewById(R.id.new_number);
            // The watcher formats the input as a phone number while the user types.
            editNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher(this));
            
            builder.setTitle(R.string.enterNewNumber);
            
            builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel goes back to the sender chooser.
                    selectNumber();
                }
            });
            builder.setNeutralButton(R.string.chooseFromContacts, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The picked contact returns through onActivityResult to handlePickedContact,
                    // which reopens this dialog prefilled.
                    startActivityForResult(ContactsHelper.getPickContactIntent(), PICK_CONTACT_REQUEST);
                }
            });
            
            // No listener is given here, because the button's own click listener is replaced once
            // the dialog is shown. This keeps the dialog open when the input is invalid, since the
            // default positive button would dismiss it.
            builder.setPositiveButton(R.string.ok, null);
            alert = builder.create();
            
            // override positive button click handling
            DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    Button positiveButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new AlertDialogButtonClickListener((AlertDialog)dialog) {

                        @Override
                        public void onClick(AlertDialog dialog, int which) {
                            EditText editNumber = (EditText) dialog.findViewById(R.id.new_number);
					        // A valid number is rewritten in international format and shown in the
					        // field. For example, a national entry comes back with its country
					        // code. Then new_sender is set, the delete step starts and the dialog
					        // closes. Invalid or unparsable input only sets an error on the field.
					        numberToBeVerified = editNumber.getText().toString();
	                        try {
		                        editNumber.setError(null);
		                        Phonenumber.PhoneNumber phoneNumber = NumberUtil.parse(numberToBeVerified);
		                        if(PhoneNumberUtil.getInstance().isValidNumber(phoneNumber)) {
		                            numberToBeVerified = NumberUtil.formatNumber(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
		                        
            					    onVerifyNewSenderNumberStart();
				                    
		                            editNumber.setText(numberToBeVerified);
		                            new_sender = numberToBeVerified;
		                            
		                            showDialogButDismissOthersFirst(DIALOG_PROGRESS);
		                            // The delete is sent for the number just stored in new_sender,
		                            // and its success reply then submits that same number.
		                            deleteNumber();
		                            dialog.dismiss();		                            
		                        } else {
		                        	editNumber.setError(SettingsLibActivity.this.getString(R.string.invalid_input));
		                        }
		                    } catch (NumberFormatException nfe) {
		                    	editNumber.setError(SettingsLibActivity.this.getString(R.string.invalid_input));
		                    } catch (NumberParseException npe) {
		                    	editNumber.setError(SettingsLibActivity.this.getString(R.string.invalid_input));
		                    }
                        }
                    });
                }
            	
            };
            alert.setOnShowListener(onShowListener);
            break;
        case DIALOG_VERIFY_NUMBER:
            View verifyNumber = inflater.inflate(R.layout.verify_number, null);
            builder.setView(verifyNumber);
            
            // The layout text is a format string with one placeholder. It is filled with "an "
            // followed by new_sender, or by numberToBeVerified when new_sender is null, or with an
            // empty string when both are null.
            TextView tmpText = (TextView)verifyNumber.findViewById(R.id.verificationCodeMsg);
            String verificationMsgText = tmpText.getText().toString();
            
            String formatter;
            if(this.new_sender ==null)
            {
                if (numberToBeVerified != null) {
                    formatter = "an " + numberToBeVerified;
                } else {
                    formatter = "";
                }
            } else {
                formatter = "an " + this.new_sender;
            }
               
            tmpText.setText(String.format(verificationMsgText, formatter));
            
            builder.setTitle(R.string.verify);
            
            // Cancelling code entry goes back to the sender chooser.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
            {
                @Override
                public void onCancel(DialogInterface dialog) {
                    selectNumber();
                }
            });
            
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) 
                {
                    final EditText verify_number = (EditText)(verifyNumber.findViewById(R.id.verify_number));
                    // An empty code also returns to the chooser. Otherwise the code is kept and
                    // initVerification sends it together with the number.
                    if (verify_number.getText().length()==0) {
                        selectNumber();
                    }
                    else {
                        Log.i(TAG, "verification code entered");
                        new_verify_number = verify_number.getText().toString();	
                        
                        showDialogButDismissOthersFirst(DIALOG_PROGRESS);
                        initVerification();
                    }
                }
                
            });
            // A new code repeats the delete step, and its success reply runs the submit again for
            // new_sender.
            builder.setNeutralButton(R.string.newCode, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) 
                {
                    showDialogButDismissOthersFirst(DIALOG_PROGRESS);
                    deleteNumber();
                    // callback from service response broadcast once number has been deleted!!!
                }
            });		    
            
            alert = builder.create();
            break;
        case DIALOG_PROGRESS:
            // Returned directly. Its title and message are fixed and it is reused for every wait.
            ProgressDialog progressDialog = new ProgressDialog(this);
            alert = progressDialog; 
            progressDialog.setTitle(R.string.transmittal);
            progressDialog.setMessage(this.getString(R.string.transmittalMsg));
            return progressDialog;
        case VERIFICATION_FAILED:
            builder.setTitle(R.string.verificationCodeErrorTitle);
            builder.setMessage(R.string.verificationCodeError);
            // Both OK and cancel reopen code entry for the same new_sender.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    onVerifyNewSenderNumber(new_sender);
                    
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface aDialogInterface) {
					onVerifyNewSenderNumber(new_sender);
					
				}
			});
        return builder.create();
        case DIALOG_DELETE_VERIFIED_NUMBER:
            builder.setTitle(R.string.chooseSenderDelete);
            // Cancel goes back to the chooser; picking a number stores it as E.164 and opens the
            // confirmation.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showDialogButDismissOthersFirst(DIALOG_NEW_SENDER);
                }
            });
            builder.setSingleChoiceItems(verifiedNumbers.toStringArray(), -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    sender_delete = (verifiedNumbers.get(item)).getNumberE164();
                    showDialogButDismissOthersFirst(DIALOG_DELETE_CONFIRMATION);
                }
            });
            alert = builder.create();
            break;
        case DIALOG_DELETE_CONFIRMATION:
            builder.setTitle(R.string.confirm_delete_title);
            String delFormatter;
            if (this.sender_delete == null)
            {
                delFormatter = "";
            }
            else
            {
                delFormatter = this.sender_delete;
            }
            // The message is formatted when the dialog is created; onPrepareDialog reformats it
            // with the current sender_delete before each display.
            builder.setMessage(this.getString(R.string.confirm_delete_message, delFormatter));
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming starts the server delete with the verifiedDelete flag set;
                    // cancelling goes back to the delete list.
                    deleteVerifiedNumber();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showDialogButDismissOthersFirst(DIALOG_DELETE_VERIFIED_NUMBER);
                }
            });
            alert = builder.create();
            break;
        default:
            return super.onCreateDialog(id);
        }

        return alert;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        AlertDialog.Builder builder;
        AlertDialog alertDialog;

        switch (id) {
            case DIALOG_GENERIC_ERROR:
            	builder = new AlertDialog.Builder(this);
                // Single-space placeholders, so that the dialog is created with title and message
                // views that onPrepareDialog(int, Dialog, Bundle) later fills from the bundle.
                builder.setTitle(" ");
                builder.setMessage(" ");
                builder.setPositiveButton(R.string.ok, null);
                alertDialog = builder.create();
                break;
            case DIALOG_ERROR_BANKDATA:
            	builder = new AlertDialog.Builder(this);
            	builder.setTitle(" ");
                builder.setMessage(" ");
                builder.setPositiveButton(R.string.ok, null);
                builder.setNeutralButton(getString(R.string.deposit), new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int which) {
    	            	// The deposit button opens the bank-data URL from the application
    	            	// constants.
    	            	SettingsLibActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ApplicationConstants.getInstance().getUrlBankdata())));
    	            }
    	        });
                alertDialog = builder.create();
                break;
            default:
                return super.onCreateDialog(id, args);
        }

        return alertDialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle data) {
        // Both error dialogs take their title and message from the bundle passed to showDialog
        // each time they are shown.
        switch (id) {
            case DIALOG_GENERIC_ERROR:
            case DIALOG_ERROR_BANKDATA:
                ((AlertDialog)dialog).setTitle(data.getString(DIALOGDATA_TITLE));
                ((AlertDialog)dialog).setMessage(data.getString(DIALOGDATA_MESSAGE));
                break;
        }
        super.onPrepareDialog(id, dialog, data);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	switch (requestCode) {
    	// A cancelled contact pick changes nothing.
    	case PICK_CONTACT_REQUEST:
    		if (resultCode == RESULT_OK) {
        		this.handlePickedContact(intent);
    		} 
    		break;    		
    	case REQUEST_CHOOSE_SOUND_CONVERSION_OPEN:
    		if(resultCode == RESULT_OK) {
    			// A null picked URI means silence was chosen and is stored as "silent". A
    			// NullPointerException while reading the title is handled the same way.
    			Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
    			if(uri!=null) {
    				try {
					this.editor.putString("sound_conversation_open", uri.toString());
					this.textViewInfoSoundConversationOpen.setText(this.getRingtoneTitle(uri));
				} catch (NullPointerException npe) {
					//silent ringtone
					this.editor.putString("sound_conversation_open", "silent");
					this.textViewInfoSoundConversationOpen.setText(R.string.settings_sound_mute);
				}
				} else {
					//mute notification sound chosen
					this.editor.putString("sound_conversation_open", "silent");
					this.textViewInfoSoundConversationOpen.setText(R.string.settings_sound_mute);
				}
    		}
    		break;    		
    	default:
    	}
    	// Commits for every request code, which also flushes edits made earlier by the check box
    	// listeners.
    	this.editor.commit();
    }
          
    private void showNoInternetErrorMessage()
    {
        // Used for a missing network and for 400 replies that match no known error text.
        this.showGenericErrorAlert(R.string.dialog_no_network_connection_title, R.string.dialog_no_network_connection, false);
    }
    
    private void handlePickedContact(Intent resultIntent) {    	
		String number;
		Uri uri = resultIntent.getData();
		Log.i(TAG, "" + resultIntent.getDataString());
		// A contact without a number gives an empty string. The value is kept for onPrepareDialog
		// and the new-number dialog is reopened.
		number = ContactsHelper.getNumberFromPickedContact(this, uri);
		if(number == null) {
            //no number available for the chosen contact
            number = "";
        }
		
        this.new_sender_from_contacts = number;
        this.showDialogButDismissOthersFirst(DIALOG_NEW_NUMBER);
	}
    
	protected void initVerification() 
	{
		
		// Sends the number and code in a verify intent; the VERIFY_NUMBER broadcast reports the
		// outcome.
		Log.i(TAG, "new number: " + this.new_sender);
		Log.i(TAG, "verification code set: " + (this.new_verify_number != null));
		
		SettingsLibActivity.status= 4;
		
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the window token saved when the credentials or verify dialog was last prepared.
		inputManager.hideSoftInputFromWindow(window_token, InputMethodManager.HIDE_NOT_ALWAYS);		
		
		// send number
		final Intent sendservice = new Intent(NumberVerificationService2.ACTION_VERIFY_NUMBER);
		
		// fall back to the number entered in the new number dialog
		if (this.new_sender == null) new_sender = numberToBeVerified; 
		
		sendservice.putExtra(NumberVerificationService2.EXTRA_NUMBER, this.new_sender);
		sendservice.putExtra(NumberVerificationService2.EXTRA_VERIFY_CODE, this.new_verify_number);
    	startService(sendservice);
		
	}
	
	protected void deleteNumber() {
		
		// With a null new_sender, nothing is sent and no progress dialog appears, so the submit
		// that normally follows the delete reply never starts.
		if (this.new_sender != null) //delete old number first if one has been selected at all!
		{
		    Log.i(TAG, "delete number " + this.new_sender);
		    
		    // Shows the progress dialog without removing the other dialogs.
		    showDialog(DIALOG_PROGRESS);
	        
	        // delete old number
	        final Intent sendservice = new Intent(NumberVerificationService2.ACTION_DELETE_NUMBER);
	        sendservice.putExtra(NumberVerificationService2.EXTRA_NUMBER, this.new_sender);
	        
	        startService(sendservice);
	        
	        // number is deleted, now submit new number => handled in service broadcast callback
	        
	        SettingsLibActivity.status=4;
		}
	}
	
	protected void checkNumberIsVerified() {
	    // Sends the stored sender for a server check. If it cannot be parsed as a Phone, a leading
	    // "+" is removed, so "+123" is sent as "123". A parsable value is sent as
	    // phone.getNumber().
	    String tmpSender = this.settings.getString("senderNumber", "");
	    
	    Phone phone = null;
	    try
	    {
	        phone = new Phone(tmpSender);
	    }
	    catch (NumberParseException e)
	    {
	        if (tmpSender.startsWith("+")) {
	            tmpSender = tmpSender.substring(1, tmpSender.length());
	        }
	    }
	    
	    showDialog(DIALOG_PROGRESS);
	    final Intent sendservice = new Intent(NumberVerificationService2.ACTION_CHECK_NUMBER);
	    sendservice.putExtra(NumberVerificationService2.EXTRA_NUMBER, phone != null ? phone.getNumber() : tmpSender);
	    
	    startService(sendservice);
	    
	}
	
	/**
	 * Sets the flag before the request so that the DELETE_NUMBER reply takes the
	 * local-delete-and-reload path.
	 */
	protected void deleteVerifiedNumber() {
	    SettingsLibActivity.verifiedDelete = true;
        
        showDialog(DIALOG_PROGRESS);
        
        // delete old number
        final Intent sendservice = new Intent(NumberVerificationService2.ACTION_DELETE_NUMBER);
        sendservice.putExtra(NumberVerificationService2.EXTRA_NUMBER, this.sender_delete);
        
        startService(sendservice);
	}
	
	protected void submitNumber()
	{
		// Submits new_sender. A successful SUBMIT_NUMBER reply opens code entry.
		final Intent sendservice = new Intent(NumberVerificationService2.ACTION_SUBMIT_NUMBER);
		showDialog(DIALOG_PROGRESS);
        sendservice.putExtra(NumberVerificationService2.EXTRA_NUMBER, this.new_sender);
        startService(sendservice);
        SettingsLibActivity.status=4;
	}
	
	protected void selectNumber() {
		
		// Returns to the sender chooser after removing the other managed dialogs.
		showDialogButDismissOthersFirst(DIALOG_NEW_SENDER);//selection
	
	}

	protected void enterNewNumber() {
        showDialogButDismissOthersFirst(DIALOG_NEW_NUMBER);
    }
	
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) 
    {
        Log.i(TAG, "service connected: " + name.toShortString());
        // The binder must implement IServiceBinder. Each connection appends a provider, and the
        // index size - 1 addresses the one just added for listener registration.
        this.binder.add(((IServiceBinder)service).getService());
        this.binder.get(this.binder.size()-1).addIServiceResponseListener(this);
        
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(TAG, "onServiceDisconnected");
        
        // Unregisters from every collected provider; the list itself keeps its entries.
        if (this.binder != null)
        {
            for(IServiceResponseProvider tmpBinder : this.binder)
            {
                tmpBinder.removeIServiceResponseListener(this);
            }
        }
    }

    @Override
    public void handleResponse(GMXResponseHandler.Response r) {
        // unused          
        
    }
    
    /**
     * Resolves both string ids and delegates to the text overload.
     */
    protected void showGenericErrorAlert(int aTitleStringId, int aMessageStringId, boolean aSubmitBankdataButton) {
        String title = this.getString(aTitleStringId);
        String message = this.getString(aMessageStringId);
        this.showGenericErrorAlert(title, message, aSubmitBankdataButton);
    }
    
    protected void showGenericErrorAlert(String title, CharSequence errorMsg, boolean isSubmitBankdataButton) {
        try
        {
            // Closes any progress dialog first, then shows the error through the bundle. The flag
            // picks the variant with the deposit button.
            this.dismissDialog(DIALOG_PROGRESS);
        }
        catch (Exception e)
        {
            // ignore exception (dialog not shown)
        }
        
        Bundle data = new Bundle();
        data.putString(DIALOGDATA_TITLE, title);
        data.putString(DIALOGDATA_MESSAGE, errorMsg.toString());
        if (isSubmitBankdataButton) {
            this.showDialog(DIALOG_ERROR_BANKDATA, data);
        } else {
            this.showDialog(DIALOG_GENERIC_ERROR, data);
        }
    }
    
    protected void getVerifiedNumbers(boolean showProgress)
    {
        // The progress dialog is optional. The result comes back as a GET_NUMBERS broadcast.
        if (showProgress) {
            showDialog(DIALOG_PROGRESS);
        }
        Log.i(TAG, "getVerifiedNumbers");
        
        Intent sendservice = new Intent(NumberVerificationService2.ACTION_GET_NUMBERS);
        startService(sendservice);
    }
    
    protected void getVerifiedNumbersAfterLogin()
    {
        // The flag must be set before the request, because the reply branch reads it.
        this.chooseVerifiedNumberAfterLogin = true;
        this.getVerifiedNumbers(true);
    }
    
    protected void getVerifiedNumbers()
    {
        this.getVerifiedNumbers(false);
    }
    
    protected void showNoSenderMessage()
    {
        // This dialog is not managed, so showDialogButDismissOthersFirst does not remove it. OK
        // stores new_sender, the web number, as sender; cancel goes back to the chooser.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.advice);
        builder.setMessage(R.string.noSenderMsg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                editSenderNumber.setText(new_sender);
                SharedPreferences settings = getSharedPreferences("preferences", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("senderNumber", new_sender);
                editor.commit();
            }
            
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectNumber();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
	
    protected void showGMXAuthErrorMessage() {
        // cancel dialog if on display!
        try
        {
            // Unlike the other dismiss calls, a failure here prints the stack trace.
            this.dismissDialog(DIALOG_PROGRESS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        
        // This alert is not managed either. Its OK button reopens the credentials dialog, and the
        // credential store is reloaded after the alert is shown.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.settings_auth_error_title);
        alertDialog.setMessage(this.getString(R.string.settings_auth_error_message));
        alertDialog.setButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)  
            {
                showDialogButDismissOthersFirst(DIALOG_GMX_CREDENTIALS);                
            }
        });
        alertDialog.show();
        
        CredentialLocker.loadCredentials(this);
       
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Flushes the edits made through the shared editor, such as check box changes and a
        // default ringtone URI, when leaving the screen.
        this.editor.commit();
    }

    @Override
    protected CharSequence onUpdateCapabilitiesInfo(AbstractCapabilitesInfo info) {
        // no op
        return null;
    }
    
    private boolean isConnected()
    {
        boolean isConnected = false;
        try
        {
            // Connected means an active network info object exists. Any exception, for example
            // from the system service, counts as not connected.
            isConnected = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
        }
        catch (Exception e)
        {
            //ignore
        }
        return isConnected;
        
    }

    @Override
    public void onPreExecute(String tag) {
        // no op
    }

    @Override
    public void onProgressUpdate(String tag, String... progress) {
        // no op
    }

    @Override
    public void onCancelled(String tag) {
        // no op
    }

    @Override
    public void onPostExecute(String tag, Boolean result) {
        // no op
    }
}
