/*
 * Shows an activity as a dimmed, floating dialog window. Its width comes from a minimum-width
 * resource, capped at the screen width minus a margin. If the subclass asks for it, the window can
 * also appear over the lock screen. While resumed, a global layout listener re-centres the window
 * vertically in the visible display frame. wakeIfLocked runs from onPostResume and takes a
 * keyguard disable and a wake lock when the screen is locked or off. screenUnlocked records that
 * state, so finish, onPause while finishing and onStop each release the locks once. The flag is
 * kept across recreation in saved state. checkSuperCalled decides between saving a draft, showing
 * a toast or asking to become the default SMS app.
 */
package app.sms.ui;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import app.data.model.Sms;
import app.data.model.SmsMultiRecipients;
import app.messaging.notify.AppLogger;
import app.messaging.notify.KeyguardHelper;
import app.messaging.notify.PrefsUtil;
import app.messaging.notify.ServerTime;
import app.messaging.notify.SmsUtils;
import app.messaging.notify.WakeLockHelper;
import app.resources2.DimenIds;
import app.resources2.StringResources;
import app.ui.dialog.DefaultSmsAppDialog;
import app.ui.dialog.NoSenderDialog;

import de.sydevia.mobile.android.smslib.services.number.VerifiedNumbers;

public abstract class BaseDialogActivity extends BaseActivity implements ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Key of the nested bundle holding this class's saved state, written by onSaveInstanceState
	 * and read by onRestoreInstanceState.
	 */
	public static final String BUNDLE_KEY = "c.a.a.a.b.a.xa";
	private View contentView;
	/**
	 * Set from the subclass's applyActionBarSettings in applyContentView; wakeIfLocked returns at
	 * once unless this or screenUnlocked is true.
	 */
	private boolean flagsEnabled;
	private KeyguardManager keyguardManager;
	/**
	 * lastHeight and lastFrame hold the geometry of the last repositioning, so checkForAppUpdate
	 * can skip layout passes where nothing changed.
	 */
	private int lastHeight;
	private final Rect lastFrame = new Rect();
	private final Rect visibleFrame = new Rect();
	private PowerManager powerManager;
	/**
	 * True while this activity holds the keyguard disable and the wake lock; every release path
	 * checks it, releases both and clears it, so they are released only once.
	 */
	private boolean screenUnlocked = false;

	private final static String TAG = "xa";

	/**
	 * Returns the smaller of the resource minimum width and the screen width minus the horizontal
	 * margin. Example: 1080 px screen, 48 px margin and a 90% minimum give min(972, 1032) = 972
	 * px.
	 */
	private int computeDialogWidth(DisplayMetrics displaymetrics) {
		TypedValue typedvalue = new TypedValue();
		getResources().getValue(DimenIds.dialog_min_width, typedvalue, true);
		int i = getResources().getDimensionPixelSize(DimenIds.dialog_horizontal_margin);
		int j = 0;
		// TYPE_DIMENSION (5) is an absolute size. TYPE_FRACTION (6) is taken of the screen width,
		// which is passed as both base and parent base, so "90%" and "90%p" give the same value.
		// Any other type leaves j at 0, and the result is then 0.
		if (typedvalue.type == 5) {
			j = (int) typedvalue.getDimension(displaymetrics);
		} else if (typedvalue.type == 6) {
			j = (int) typedvalue.getFraction(displaymetrics.widthPixels, displaymetrics.widthPixels);
		}
		int k = displaymetrics.widthPixels - i;
		return Math.min(j, k);
	}

	/**
	 * Builds a DRAFT SmsMultiRecipients from the stored sender number, the server time and the
	 * subclass's text and number. It passes the draft to the application's handler, but only once
	 * the sender is verified; otherwise it shows the no-sender dialog and stops.
	 */
	private void saveDraft(boolean flag) {
		if (!VerifiedNumbers.isSenderVerified(this)) {
			NoSenderDialog.newInstance().show(getSupportFragmentManager(), NoSenderDialog.TAG);

		} else {
			SharedPreferences sharedpreferences = PrefsUtil.defaultPrefs(this);
			String s = sharedpreferences.getString("senderNumber", null);
			long l = ServerTime.getServerTimeFromPrefs(this);
			SmsMultiRecipients smsmultirecipients = new SmsMultiRecipients(Sms.SmsType.DRAFT, getCapabilitiesText(), s, l, getSenderNumber());
			smsmultirecipients.setFromMe(true);
			// flag comes from checkSuperCalled: true when this app is the default SMS app, false
			// when no default SMS package exists, in which case the long toast below tells the
			// user.
			smsmultirecipients.setGroupMode(flag);
			if (!flag) {
				Toast.makeText(this, StringResources.device_doesnot_support_sms_save, 1).show();
			}
			((SmsApplication) getApplication()).createCrashSettings().onMessage(this, smsmultirecipients);
		}
	}

	/**
	 * Remove the layout listener.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void removeLayoutListener() {
		// removeOnGlobalLayoutListener only exists from API 16, so older releases use the
		// deprecated name.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		} else {
			contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
	}

	@Override
	protected boolean shouldCheckUsagePreconditions() {
		return false;
	}

	@Override
	protected boolean shouldShowIcon() {
		return true;
	}

	@Override
	protected boolean shouldShowLogo() {
		return false;
	}

	@Override
	protected boolean shouldShowHomeAsUp() {
		return true;
	}

	@Override
	protected boolean shouldShowTitle() {
		return false;
	}

	@Override
	protected boolean showDebugMenu() {
		return false;
	}

	@Override
	protected boolean showHelpMenuItem() {
		return false;
	}

	@Override
	protected boolean showSettingsMenuItem() {
		return false;
	}

	@Override
	protected boolean hasCapabilitiesMenu() {
		return true;
	}

	@Override
	protected void applyContentView() {
		// Must run before the flags below, which depend on what the subclass returns.
		flagsEnabled = applyActionBarSettings();

		// Flag 2 is FLAG_DIM_BEHIND, which makes the dimAmount set below take effect.
		getWindow().addFlags(2);
		if (flagsEnabled) {
			// These let the window show over the lock screen, turn the screen on and dismiss a
			// non-secure keyguard, only when the subclass asked for it.
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		WindowManager.LayoutParams localObject = getWindow().getAttributes();
		localObject.alpha = 1.0F;
		localObject.dimAmount = 0.5F;

		localObject.width = computeDialogWidth(displaymetrics);
		// -2 is WRAP_CONTENT, so the height follows the content while the width is fixed by
		// computeDialogWidth.
		localObject.height = -2;
		getWindow().setAttributes(localObject);

		// The content view is set here, so contentView can only be looked up afterwards; onResume
		// dereferences it when it adds the layout listener.
		super.applyContentView();

		contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

	}

	/**
	 * Called on every global layout. It centres a box of the root view's height vertically inside
	 * the visible display frame, which shrinks when, for example, the soft keyboard opens. It then
	 * pins the window to that top position.
	 */
	public void checkForAppUpdate() {
		if (contentView == null)
			return;
		Rect localObject = visibleFrame;
		getWindow().getDecorView().getWindowVisibleDisplayFrame((Rect) localObject);
		View rootView = contentView.getRootView();
		int i = rootView.getHeight();

		// Setting window attributes triggers another layout, so returning on unchanged geometry
		// stops the listener from reapplying the same position on every pass.
		if (visibleFrame.equals(lastFrame) && lastHeight == i) {
			return;
		}
		lastFrame.set(visibleFrame);
		lastHeight = i;
		Rect gravityFrame = this.gravityFrame;
		gravityFrame.setEmpty();

		// Example: visible frame top 50, bottom 1050, root height 600 gives gravityFrame.top = 50
		// + (1000 - 600) / 2 = 250.
		Gravity.apply(Gravity.CENTER_VERTICAL, 0, i, visibleFrame, gravityFrame);
		AppLogger.logVerbose(TAG, "adjustDialogPosition rootViewPos=" + gravityFrame.toShortString());
		WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
		// With TOP gravity, y is an offset from the top of the screen, so the window starts
		// exactly at the computed top.
		localLayoutParams.gravity = Gravity.TOP;
		localLayoutParams.y = gravityFrame.top;
		getWindow().setAttributes(localLayoutParams);

	}

	/**
	 * Reused scratch rectangle, so layout callbacks allocate nothing.
	 */
	private final Rect gravityFrame = new Rect();

	protected abstract String getCapabilitiesText();

	protected abstract boolean applyActionBarSettings();

	@Override
	protected boolean setSettingsIntentClass(Intent intent) {
		return false;
	}

	/**
	 * Telephony.Sms.getDefaultSmsPackage exists from API 19 (KITKAT).
	 */
	@TargetApi(android.os.Build.VERSION_CODES.KITKAT)
	public void checkSuperCalled() {
		// Order of cases: as the default SMS app it saves a group draft. With no default SMS
		// package at all, it saves a non-group draft or only shows a toast, depending on the
		// onboarding setting. Otherwise it asks the user to make this app the default.
		if (SmsUtils.isDefaultSmsApp(getApplicationContext())) {
			saveDraft(true);
		} else if (Telephony.Sms.getDefaultSmsPackage(this) == null) {
			if (AppConstants.getInstance().shouldShowOnboarding()) {
				saveDraft(false);
			} else {
				Toast.makeText(this, StringResources.device_doesnot_support_sms, android.widget.Toast.LENGTH_LONG).show();
			}
		} else if (getSupportFragmentManager().findFragmentByTag(DefaultSmsAppDialog.TAG) == null) {
			DialogFragment dialogfragment = DefaultSmsAppDialog.newDefaultInstance();
			dialogfragment.show(getSupportFragmentManager(), DefaultSmsAppDialog.TAG);
		}
	}

	@Override
	public void finish() {
		AppLogger.logVerbose(TAG, "finish");
		// Releases the locks before the window goes away.
		if (screenUnlocked) {
			KeyguardHelper.releaseKeyguard();
			WakeLockHelper.release();
			screenUnlocked = false;
		}
		super.finish();

	}

	protected void wakeIfLocked() {
		// Nothing to do when the window may not show over the lock screen and no locks are held.
		if (!flagsEnabled && !screenUnlocked) {
			return;
		}

		// Both services are looked up lazily on the first call and then reused.
		if (powerManager == null) {
			powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
		}

		if (keyguardManager == null) {
			keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		}
		boolean flag = powerManager.isScreenOn();
		boolean flag1 = keyguardManager.inKeyguardRestrictedInputMode();

		// Equivalent to "locked or screen off": the locks are taken whenever either holds. A
		// screen that is on and unlocked needs neither.
		if (flag1 || !flag1 && !flag) {
			KeyguardHelper.disableKeyguard(this);
			WakeLockHelper.acquire(this);
			screenUnlocked = true;
		}
	}

	protected abstract String getSenderNumber();

	@Override
	public void onGlobalLayout() {
		checkForAppUpdate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppLogger.logVerbose(TAG, "onPause");
		// Pairs with the registration in onResume, so at most one listener is attached at a time.
		removeLayoutListener();
		// A pause alone keeps the locks; they are released when the activity finishes or stops.
		if (isFinishing()) {
			if (screenUnlocked) {
				KeyguardHelper.releaseKeyguard();
				WakeLockHelper.release();
				screenUnlocked = false;
			}
			AppLogger.logVerbose(TAG, "isFinishing");
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Runs after onResume, by which time applyContentView has set flagsEnabled.
		wakeIfLocked();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Out of sight the screen needs neither lock; wakeIfLocked takes them again on return
		// while the screen is still locked.
		if (screenUnlocked) {
			KeyguardHelper.releaseKeyguard();
			WakeLockHelper.release();
			screenUnlocked = false;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		// Restores the flag so the release paths still run for locks taken before recreation.
		if (bundle != null && bundle.containsKey(BUNDLE_KEY)) {
			Bundle localObject = bundle.getBundle(BUNDLE_KEY);
			screenUnlocked = localObject.getBoolean("SCREEN_UNLOCKED");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-registered on each resume because onPause removes it.
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		Bundle localObject = new Bundle();
		localObject.putBoolean("SCREEN_UNLOCKED", screenUnlocked);
		bundle.putBundle(BUNDLE_KEY, localObject);
	}
}
