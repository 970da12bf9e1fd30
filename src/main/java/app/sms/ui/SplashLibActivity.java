/*
 * Shows the splash screen, prepares app state and then sends the user either to the home list or
 * to the wizard. On a fresh start, onCreate starts a background HandlerThread, updates start
 * counters, waits for debug settings and posts the splash waiter along with two latches and a
 * minimum display time. On recreation it restores the time already shown and the remaining task
 * count, and reattaches a retained registration or unregistration task to the shared listener.
 * openNextScreen checks the preconditions and starts the next activity. onSaveInstanceState and
 * onDestroy stop the background looper.
 */
package app.sms.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import app.data.model.QueryMap;
import app.messaging.notify.AppLogger;
import app.messaging.notify.CallbackTask;
import app.messaging.notify.CredentialLocker;
import app.messaging.notify.SmsUtils;
import app.sender.wizard.WizardStarterActivity;
import de.sydevia.mobile.android.smslib.services.freemessage2.RegistrationTask;
import de.sydevia.mobile.android.smslib.services.freemessage2.UnregistrationTask;
import de.sydevia.mobile.android.smslib.services.number.VerifiedNumbers;

import java.util.concurrent.CountDownLatch;

public abstract class SplashLibActivity extends BaseActivity
{
	/**
	 * Bundle key under which the time already shown and the remaining task count survive
	 * recreation.
	 */
	private static String STATE_KEY = "de.sydevia.mobile.android.smslib.app.SplashscreenLibActivity:state";
	private static String TIME_ACTIVE_KEY = "timeActive";
	private static String TASK_COUNT_KEY = "taskCount";
	private RegistrationTask freeMessageTask;
	private UnregistrationTask unregisterTask;
	/**
	 * Number of tasks that taskLatch waits for. It is zero on a fresh start, so that latch is open
	 * at once; after recreation it comes from the saved count.
	 */
	private int taskCount = 0;
	/**
	 * Extra milliseconds added to the minimum display time. setAddWaitTime keeps it from going
	 * negative.
	 */
	private long addWaitTime = 0;
	private HandlerThread backgroundThread;
	private Handler backgroundHandler;
	SharedPreferences preferences;
	/**
	 * volatile makes the write in onDestroy visible to threads other than the main thread.
	 */
	volatile boolean initialized = false;
	CountDownLatch taskLatch;
	CountDownLatch splashLatch;
	private long startTime;
	/**
	 * Minimum display time in milliseconds: 1000 plus addWaitTime on a fresh start, minus the time
	 * already shown after recreation, never below zero.
	 */
	long minDisplayEnd;

	private Runnable backgroundTask = new SplashWaiter(this);
	public static int startCount;

	/**
	 * One listener instance, shared by new unregistration tasks and by retained tasks reattached
	 * after recreation.
	 */
	private final CallbackTask.Listener<String> callback = new SplashLoadListener(this);
	
	private void onPrepare()
	{
	}
	
	private void saveDefaultSound()
	{
		String defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
		SharedPreferences.Editor editor = getSharedPreferences("preferences", 0).edit();
		// The default notification sound is written only when no value is stored yet. commit runs
		// even when nothing changed.
		if (TextUtils.isEmpty(preferences.getString("sound_conversation_open", "")))
		{
			editor.putString("sound_conversation_open", defaultSound);
		}
		editor.commit();
	}
	
	final void openNextScreen()
	{
		AppLogger.logInfo("SplashscreenLibActivity", "next activity");
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		CredentialLocker.loadCredentials(this);
		// With the start property forced, free-message mode is switched off and the stored
		// credentials are overwritten before the checks below.
		if (AppConstants.hasPropertyValue("wizards-start", "force"))
		{
			preferences.edit().putBoolean("freemessage_mode", false).commit();
			CredentialLocker.storeCredentials(this, "", "");
		}
		// Non-short-circuit & runs every check, even after one has failed. Stored credentials, the
		// default SMS app role, complete permissions and a verified sender are all required.
		boolean next = checkSuperCalled() &
			SmsUtils.isDefaultSmsApp(getApplicationContext()) &
			!((SmsApplication)getApplication()).hasMissingPermissions() &
			(checkForAppUpdate()) &
			(applyActionBarSettings());

		// In free-message mode a stored owner phone number is also required.
		if (preferences.getBoolean("freemessage_mode", false)) {
			next &= getCapabilitiesText();
		}

		// When dontRedirectNext is true, nothing is started and the splash stays open.
		if (!getIntent().getBooleanExtra("dontRedirectNext", false)) {
			if (next) {
				setListIntentClass(intent);
				AppLogger.logInfo("SplashscreenLibActivity", "... home");
			} else {
				AppLogger.logInfo("SplashscreenLibActivity", "... wizard");
				intent.setAction(WizardStarterActivity.START_WIZARDS_ACTION);
				setTargetClass(intent);
			}
			// NEW_TASK is set on the intent above. finish removes the splash from the back stack.
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected final boolean shouldCheckForUpdate()
	{
		return false;
	}

	@Override
	protected boolean shouldCheckUsagePreconditions()
	{
		return false;
	}

	@Override
	public boolean shouldFinishOnExit() {
		return false;
	}

	@Override
	protected void applyContentView()
	{
		// The window pixel format is set before super builds the content view.
		getWindow().getAttributes().format = PixelFormat.RGBA_8888;
		super.applyContentView();
	}
	
	@Override
	protected CharSequence getCapabilitiesSubtitle(QueryMap queryParams)
	{
		return null;
	}
	
	public void setAddWaitTime(long duration)
	{
		// Negative durations are clamped, so -200 becomes 0 and 500 stays 500.
		addWaitTime = Math.max(0, duration);
	}
	
	/**
	 * Evaluates execution preconditions needed to start main application.
	 * @return True if user credentials are available, otherwise false.
	 */
	protected boolean checkForAppUpdate()
	{
		return CredentialLocker.hasCredentials(this);
	}


	/**
	 * Checks whether an owner phone number is stored.
	 * 
	 * @return True if an owner phone number is available, otherwise false.
	 */
	protected boolean getCapabilitiesText()
	{
		return !TextUtils.isEmpty(preferences.getString("ownerPhone", null));
	}
	
	protected boolean applyActionBarSettings()
	{
		return VerifiedNumbers.isSenderVerified(this);
	}
	
	@Override
	protected final boolean setSettingsIntentClass(Intent target)
	{
		return false;
	}

	/**
	 * Verifies application preconditions before main application can be started.
	 */
	protected boolean checkSuperCalled()
	{
		return true;
	}
	
	protected void setTargetClass(Intent target)
	{
		target.setClass(this, getConfig().getSyncClass());
	}

	protected final void countDownTaskLatch()
	{
		// Releases one pending task. On a latch already at zero this has no effect.
		taskLatch.countDown();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// A registration task takes precedence over an unregistration task. The detached task is
		// returned so the next instance can attach it again in onCreate.
		if (this.freeMessageTask != null)
		{
			freeMessageTask.detach();
			return freeMessageTask;
		} else if (this.unregisterTask != null) {
			unregisterTask.detach();
			return unregisterTask;
		}
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Background thread whose looper runs the splash waiter off the main thread.
		this.backgroundThread = new HandlerThread("SplashscreenBackground");
		backgroundThread.start();
		this.backgroundHandler = new Handler(backgroundThread.getLooper());
		preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = SmsUtils.asCompatEditor(preferences.edit());
		// Only a fresh start updates counters and loads data. Recreation restores the timing from
		// the saved state instead.
		if (savedInstanceState == null)
		{
			editor.putBoolean("appShowSmsNotDefault", true).commit();
			if (!preferences.getBoolean("disable_count", false))
			{
				// The start counter is increased and stored unless disable_count is set. The
				// static field keeps the latest value.
				startCount = preferences.getInt("appStartCount", 0);
				startCount++;
				editor.putInt("appStartCount", startCount).commit();
			}
			if (((SmsApplication)getApplication()).isInitialized())
			{
				((SmsApplication)getApplication()).loadAppData();
				((SmsApplication)getApplication()).setInitialized(false);
			}
			// Blocks the main thread until the latch is counted down. An interruption is only
			// logged, and startup continues.
			CountDownLatch latch = new CountDownLatch(1);
			((SmsApplication)getApplication()).startDebugThread(latch);
			try
			{
				AppLogger.logError("SplashscreenLibActivity", "waiting for debug settings...");
				latch.await();
				AppLogger.logError("SplashscreenLibActivity", "... finished");
			}
			catch (InterruptedException e)
			{
				AppLogger.logError("SplashscreenLibActivity", e.getMessage());
			}
			onPrepare();
			// saveDefaultSound reads the preferences field, which must already be assigned above.
			saveDefaultSound();

			setAddWaitTime(getIntent().getLongExtra("addWaitTime", 0));

			// For example, an extra of 500 gives 1500 ms, and a missing extra gives 1000 ms.
			minDisplayEnd = addWaitTime + 1000;
			splashLatch = new CountDownLatch(1);
			taskLatch = new CountDownLatch(taskCount);
			backgroundHandler.post(backgroundTask);

			this.startTime = System.currentTimeMillis();
		}
		else
		{
			// On recreation only the remaining time is waited. Shown 300 ms with extra 500:
			// minDisplayEnd becomes 1000 + 500 - 300 = 1200.
			long timeActive = 0;
			// Without the state key, timeActive and addWaitTime stay 0, so minDisplayEnd is 1000.
			if (savedInstanceState.containsKey(STATE_KEY))
			{
				Bundle state = savedInstanceState.getBundle(STATE_KEY);
				timeActive = state.getLong(TIME_ACTIVE_KEY);
				startTime = System.currentTimeMillis() - timeActive;
				setAddWaitTime(getIntent().getLongExtra("addWaitTime", 0));
				taskCount = state.getInt(TASK_COUNT_KEY);
			}
			this.minDisplayEnd = Math.max(0, 1000 + addWaitTime - timeActive);
			splashLatch = new CountDownLatch(1);
			taskLatch = new CountDownLatch(taskCount);
			backgroundHandler.post(backgroundTask);
			// This is the task that onRetainCustomNonConfigurationInstance handed over from the
			// previous instance.
			Object retained = getLastCustomNonConfigurationInstance();
			CallbackTask transform = null;
			if (retained instanceof RegistrationTask)
			{
				freeMessageTask = (RegistrationTask) retained;
				transform = freeMessageTask;
			}
			else if (retained instanceof UnregistrationTask)
			{
				unregisterTask = (UnregistrationTask) retained;
				transform = unregisterTask;
			}
			else
			{
				// No task was retained, so there is nothing to reattach.
				return;
			}
			transform.attach(callback);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The looper is also quit in onSaveInstanceState. The flag and the interrupt end a waiter
		// still running, so it does not open the next screen a second time.
		initialized = true;
		backgroundThread.interrupt();
		backgroundThread.quit();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AppConstants.getInstance().setConfigured(false);
		boolean force = preferences.getBoolean("force_unregister_freemessage", false);
		// When the force flag is set, an unregistration task starts with the stored owner phone on
		// every resume.
		if (force)
		{
			AppLogger.logVerbose("SplashscreenLibActivity", "start unregister");
			String number = preferences.getString("ownerPhone", "");
			unregisterTask = new UnregistrationTask(callback, new UnregisterCallback(this));
			unregisterTask.execute(number);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Bundle state = new Bundle();
		// The elapsed time and the remaining latch count are read back in onCreate's recreation
		// branch.
		state.putLong(TIME_ACTIVE_KEY, System.currentTimeMillis() - startTime);
		state.putInt(TASK_COUNT_KEY, (int)taskLatch.getCount());
		outState.putBundle(STATE_KEY, state);
		// The looper stops here; the recreated instance starts its own background thread.
		backgroundThread.quit();
	}
}
