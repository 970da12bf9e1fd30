/*
 * Shows an incoming SMS in a dialog-sized, dimmed window and lets the user send a reply,
 * optionally waking the device and lifting the keyguard. onSetContentView sizes the window and
 * captures the root layout. While the activity is resumed, a global layout listener recenters the
 * window vertically in the visible display frame whenever that frame or the layout height changes.
 * onPostResume takes a full wake lock and disables the keyguard when the screen is off or locked,
 * recording this in screenUnlocked; finish, onStop and onPause while finishing give both back.
 * replySms checks the default SMS app state before building a draft from the subclass's recipients
 * and text and handing it to the application's sender.
 */
package de.sydevia.mobile.android.smslib.app;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Telephony;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.fragments.DefaultSmsAppDialog;
import de.sydevia.mobile.android.smslib.fragments.MissingSenderNumberDialog;
import de.sydevia.mobile.android.smslib.model.SMS;
import de.sydevia.mobile.android.smslib.model.SMSMultiRecipients;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceHelper;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.ManageKeyguard;
import de.sydevia.mobile.android.smslib.util.ManageWakeLock;
import de.sydevia.mobile.android.smslib.util.NotificationHelper;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;
import de.sydevia.mobile.android.smslib.util.TimeUtil;
import de.sydevia.mobile.android.smslib.util.Utils;

/**
 * Base class for popup activity, that shows the incoming SMS to the user and allows him/her to reply.
 *
 */
public abstract class LibSMSInstantMessagePopupActivity extends LibActivity implements ViewTreeObserver.OnGlobalLayoutListener {

    private static final String TAG = LibSMSInstantMessagePopupActivity.class.getSimpleName();

    /**
     * Intent extra keys for the incoming message; the shown code declares them but never reads
     * them.
     */
    public static final String EXTRA_INCOMING_FROM = "SMSInstantMessagePopupActivity.FROM";
    public static final String EXTRA_INCOMING_TEXT = "SMSInstantMessagePopupActivity.TEXT";
    public static final String EXTRA_INCOMING_TIMESTAMP = "SMSInstantMessagePopupActivity.TIMESTAMP";
    public static final String EXTRA_INCOMING_SMS_ID = "SMSInstantMessagePopupActivity.SMS_ID";
    public static final String EXTRA_INCOMING_UNFETCHED_FM = "SMSInstantMessagePopupActivity.UNFETCHED_FM";
    public static final String EXTRA_INCOMING_FROM_CONTACT_NAME = "SMSInstantMessagePopupActivity.FROM_CONTACT_NAME";

    /**
     * Key of the nested bundle in which onSaveInstanceState stores screenUnlocked under
     * STATE_SCREEN_UNLOCKED.
     */
    public static final String STATE = LibSMSInstantMessagePopupActivity.class.getCanonicalName();
    public static final String STATE_SCREEN_UNLOCKED = "SCREEN_UNLOCKED";

    /**
     * True while this activity holds the keyguard disabled and a full wake lock; every release
     * path checks it and clears it, so each acquire is undone at most once.
     */
    private boolean screenUnlocked = false;

    private KeyguardManager keyguardManager;
    private PowerManager powerManager;

    /**
     * Frame and height last applied by adjustDialogPosition, compared on each layout pass; the
     * Rects are reused so no pass allocates.
     */
    private int dialogHeightLast;
    private final Rect displayFrame = new Rect();
    private final Rect displayFrameLast = new Rect();
    private final Rect dialogFrame = new Rect();
    /**
     * First child of the content frame; null until onSetContentView has run, and onResume and
     * onPause need it set.
     */
    private View dialogMainLayout;

    /**
     * Copy of isWakeAndUnlockScreen taken once in onSetContentView; later changes in the
     * subclass's answer are not seen.
     */
    private boolean wakeAndUnlockScreen;

    protected abstract Handler getHandler();

    protected abstract boolean isWakeAndUnlockScreen();

    protected abstract String getMessageText();

    /**
     * Recipients and text that proceedReplySms puts into the outgoing draft.
     */
    protected abstract String getReceipients();

    protected abstract void onStopSendProgress();

    protected abstract void onStartSendProgress();

    @Override
    public void onGlobalLayout() {
        // Fires on every layout pass of the dialog's view tree, including passes caused by
        // setAttributes inside adjustDialogPosition itself.
        adjustDialogPosition();
    }

    @Override
	protected void onSetContentView() {

		// Read before the flags are added, since it decides whether the window may show over the
		// lock screen, turn the screen on and dismiss the keyguard.
		wakeAndUnlockScreen = isWakeAndUnlockScreen();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        if (wakeAndUnlockScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Full opacity, half-strength dimming of what lies behind, a computed width and content
        // height, all set before super.onSetContentView.
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 1.0f;
        params.dimAmount = 0.5f;
        params.width = getDialogWidth(displayMetrics);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        super.onSetContentView();

        // Exists only after super.onSetContentView has set the content view.
        dialogMainLayout = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Resolves dialog_min_width as a dimension or as a fraction of the screen width, then caps it
     * at the screen width minus the horizontal margin. For example, a fraction of 90% on a 1080 px
     * screen gives 972, and with a 32 px margin the result is min(972, 1048) = 972. Any other
     * resource type leaves the width at 0.
     */
    private int getDialogWidth(DisplayMetrics displayMetrics) {
        final TypedValue value = new TypedValue();
        getResources().getValue(R.dimen.dialog_min_width, value, true);
        final int margin = getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_margin);
        int smallestScreenWidth = 0;

        if (value.type == TypedValue.TYPE_DIMENSION)
            smallestScreenWidth = (int)value.getDimension(displayMetrics);
        else if (value.type == TypedValue.TYPE_FRACTION)
            smallestScreenWidth = (int)value.getFraction(displayMetrics.widthPixels, displayMetrics.widthPixels);

        return Math.min(smallestScreenWidth, displayMetrics.widthPixels - margin);
    }

    /**
     * Centers the window vertically inside the visible display frame, which shrinks when a soft
     * keyboard is shown. Gravity.apply with zero width places a box of the root view's height at
     * frame.top + (frame height - height) / 2. A frame from 50 to 1850 with a height of 600 gives
     * 50 + 600 = 650, applied as the y offset of a TOP-gravity window.
     */
    protected void adjustDialogPosition() {
        if (dialogMainLayout != null) {
            getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
            final int height = dialogMainLayout.getRootView().getHeight();

            // setAttributes relayouts the window and fires onGlobalLayout again, so work is done
            // only when the frame or height changed; once both settle the cycle stops.
            if (!displayFrame.equals(displayFrameLast) || dialogHeightLast != height) {
                displayFrameLast.set(displayFrame);
                dialogHeightLast = height;

                dialogFrame.setEmpty();
                Gravity.apply(Gravity.CENTER_VERTICAL, 0, height, displayFrame, dialogFrame);
                Log.d(TAG, "adjustDialogPosition rootViewPos=" + dialogFrame.toShortString());

                final WindowManager.LayoutParams params = getWindow().getAttributes();
                params.gravity = Gravity.TOP;
                params.y = dialogFrame.top;
                getWindow().setAttributes(params);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and removed on every pause, so recentering happens only while
        // the activity is in the foreground.
        dialogMainLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        unlockScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        removeDialogLayoutListener();

        // A pause that is not finishing keeps the keyguard disabled and the wake lock held. They
        // are released when the activity finishes or stops.
        if (isFinishing()) {
            if (screenUnlocked) {
                ManageKeyguard.reenableKeyguard();
                ManageWakeLock.releaseAll();
                screenUnlocked = false;
            }

            Log.d(TAG, "isFinishing");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Out of sight the screen needs neither lock; unlockScreen takes them again on return
        // while the screen is still locked.
        if (screenUnlocked) {
            ManageKeyguard.reenableKeyguard();
            ManageWakeLock.releaseAll();
            screenUnlocked = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final Bundle state = new Bundle();
        state.putBoolean(STATE_SCREEN_UNLOCKED, screenUnlocked);
        // Nested under STATE so the key cannot clash with keys written by super.
        outState.putBundle(STATE, state);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A restored true makes unlockScreen act even when wakeAndUnlockScreen is false, so a
        // recreated activity takes the locks again.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE)) {
            final Bundle state = savedInstanceState.getBundle(STATE);
            this.screenUnlocked = state.getBoolean(STATE_SCREEN_UNLOCKED);
        }
    }

    @Override
    public void finish() {
        Log.d(TAG, "finish");

        // Released before super.finish, so the isFinishing branch of the following onPause finds
        // screenUnlocked false and does nothing.
        if (screenUnlocked) {
            ManageKeyguard.reenableKeyguard();
            ManageWakeLock.releaseAll();
            screenUnlocked = false;
        }

        super.finish();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void removeDialogLayoutListener() {
        // removeGlobalOnLayoutListener was deprecated API level 16
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            dialogMainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        else
            dialogMainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /**
     * Acts when the subclass asked for it or when restored state says the locks were held. It
     * takes them when the keyguard restricts input or the screen is off; the condition reduces to
     * locked or not screen-on. With the screen on and unlocked, nothing changes and screenUnlocked
     * keeps its value.
     */
    protected void unlockScreen() {

        if (wakeAndUnlockScreen || screenUnlocked) {

            // System services are fetched on first use and cached in fields.
            if (powerManager == null)
                powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

            if (keyguardManager == null)
                keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);

            final boolean isScreenOn = powerManager.isScreenOn();
            final boolean inKeyguardRestrictedInputMode = keyguardManager.inKeyguardRestrictedInputMode();

            if (inKeyguardRestrictedInputMode || !inKeyguardRestrictedInputMode && !isScreenOn) {
                ManageKeyguard.disableKeyguard(this);
                ManageWakeLock.acquireFull(this);
                screenUnlocked = true;
            }
        }
    }

    @Override
    protected boolean onStartSettingsActivity(Intent intent) {
        return false;
    }

    /**
     * Refreshes the new-message notification, passing the message-thread and home activity classes
     * from the application's activity router.
     */
    protected void updateNewMessageNotification() {
        NotificationHelper.updateNotifyNewMessages(this, SmsLibApplication.getInstance().getActivityImplRouter().getMessageThreadClass(), SmsLibApplication.getInstance().getActivityImplRouter().getHomeOverviewClass());
    }

    @Override
    protected boolean onStartRecommendActivity(Intent intent) {
        return false;
    }

    @Override
    protected boolean onStartContactSelectionActivity(Intent intent) {
        return false;
    }

    @Override
    protected boolean isShowActionBarShowHomeAsUp() {
        return true;
    }

    @Override
    protected boolean isShowActionBarLogo() {
        return false;
    }

    @Override
    protected boolean isShowActionBarIcon() {
        return true;
    }

    @Override
    protected boolean isShowActionBarTitle() {
        return false;
    }

    @Override
    protected boolean isUpdateCapabilities() {
        return true;
    }

    @Override
    protected boolean isShowHelpOptionsMenuItem() {
        return false;
    }

    @Override
    protected boolean isShowSettingsOptionsMenuItem() {
        return false;
    }

    @Override
    protected boolean isShowDebugOptionsMenuItem() {
        return false;
    }

    /**
     * Sends the reply when this app is the default SMS app. It also sends, without native saving,
     * when no default SMS app exists and ApplicationConstants allows it. Otherwise it shows a
     * toast or the dialog about the default app. getDefaultSmsPackage exists only from KitKat on.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void replySms() {

        final boolean isDefaultApp = Utils.isDefaultSmsApp(getApplicationContext());

        if (isDefaultApp) {
            proceedReplySms(true);
        } else {
            final String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
            // Null means the device has no default SMS app.
            if (defaultSmsPackage == null) {
                if (ApplicationConstants.getInstance().isAllowSendSmsWithoutSaving())
                    proceedReplySms(false);
                else
				    Toast.makeText(this, R.string.device_doesnot_support_sms, Toast.LENGTH_LONG).show();

            } else {
                final FragmentManager fm = getSupportFragmentManager();
                // The tag lookup keeps a second tap from stacking another dialog on one already
                // shown.
                if (fm.findFragmentByTag(DefaultSmsAppDialog.TAG_DEFAULT_SMS_DIALOG) == null)
                    DefaultSmsAppDialog.newInstance().show(getSupportFragmentManager(), DefaultSmsAppDialog.TAG_DEFAULT_SMS_DIALOG);
            }
        }
    }

    /**
     * Without a verified sender number only MissingSenderNumberDialog is shown. Otherwise a DRAFT
     * with the stored senderNumber, the corrected current time and the subclass's recipients and
     * text is marked save-before-send and passed to the application's SmsMessageSender. It may be
     * stored natively only when allowSave is true.
     */
    private void proceedReplySms(boolean allowSave) {
        if (!NumberVerificationServiceHelper.hasVerifiedSenderNumber(this)) {
            MissingSenderNumberDialog.newInstance().show(getSupportFragmentManager(), MissingSenderNumberDialog.TAG);
        } else {
            final SharedPreferences pref = PreferencesHelper.getDefault(this);
            final String from = pref.getString("senderNumber", null);
            final long time = TimeUtil.correctedCurrentTimeMillis(this);

            final SMSMultiRecipients newSMS = new SMSMultiRecipients(SMS.SMSType.DRAFT, getReceipients(), from, time, getMessageText());
            newSMS.isSaveBeforeSend(true);
            newSMS.isNativeSaveable(allowSave);

            // Tells the user the message will not be kept in the system store.
            if (!allowSave)
                Toast.makeText(this, R.string.device_doesnot_support_sms_save, Toast.LENGTH_LONG).show();

            ((SmsLibApplication)getApplication()).getSmsMessageSender().sendSmsMessage(this, newSMS);
        }
    }
}
