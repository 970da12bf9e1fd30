package de.sydevia.mobile.android.smslib.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.Window;

import de.sydevia.mobile.android.smslib.app.wizards.StartWizardsLibActivity;
import de.sydevia.mobile.android.smslib.model.AbstractCapabilitesInfo;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceHelper;
import de.sydevia.mobile.android.smslib.services.utils.RegisterFreeMessageServiceTask;
import de.sydevia.mobile.android.smslib.services.utils.UnregisterFreeMessageServiceTask;
import de.sydevia.mobile.android.smslib.util.Callback;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.RotationAwareAsyncTask;
import de.sydevia.mobile.android.smslib.util.Utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This is a Activity which hold an Splashscreen.
 * 
 * It waits at least 1000ms plus the time set via {@link #setAdditionalWaitTime(long)}.
 * If you add tasks via <i>{@link #increaseTaskCount()} + {@link #taskFinished()}</i> it will wait until all tasks are finished
 * before starting to next activity. 
 */
public abstract class SplashscreenLibActivity extends LibActivity {
    
    private static final String TAG = "SplashscreenLibActivity";

    private static final String PREFS_NAME = "preferences";

    /**
     * use this key to pass additional wait time (ms) to this splash activity inside its Intent as long extras. 
     */
    public static final String EXTRA_ADDTIONAL_WAIT_TIME = "addWaitTime";
    
    /**
     * use this key to indicate that there shouldn't be an automatic routing to the next activity (wizard, home)
     */
    public static final String EXTRA_DONT_REDIRECT_NEXT = "dontRedirectNext";
    
    /**
     * first wait time.
     */
    private static final long SPLASHTIME = 1000;
    
    public static int appstartCount;
    
    /* keys of the saved instance state */
    private static String STATE = "de.sydevia.mobile.android.smslib.app.SplashscreenLibActivity:state";
    private static String STATE_TIMEACTIVE = "timeActive";
    private static String STATE_TASKCOUNT = "taskCount";
    
    private CountDownLatch splashLatch;
    private volatile CountDownLatch taskLatch;
    private HandlerThread backgroundThread;
    private long splashLatchTime;
    private long startTime;
    private Handler handler;
    private int taskCount = 0;
    private SharedPreferences settings;
    private long additionalWaitTime = 0;
    
    private RegisterFreeMessageServiceTask regFmTask;
    private UnregisterFreeMessageServiceTask unregFmTask;
    
    private volatile boolean cancelWaiting = false;
    
    /**
     * Runs on the background looper. It waits out the minimum splash time and then every counted
     * task, and only then posts showNextActivity back to the UI thread.
     */
    private Runnable waiter = new Runnable(){

        public void run() {
            try{
                Log.d(TAG, "looper started");
                // This latch is private and nothing in this class counts it down, so this acts as
                // a timed wait of splashLatchTime. With an extra of 500 on a fresh start, that is
                // 1000 + 500 = 1500 ms.
                splashLatch.await(splashLatchTime, TimeUnit.MILLISECONDS);
                // No timeout: the next screen waits until taskFinished has been called once for
                // every counted task. A latch replaced by increaseTaskCount is waited on anew.
                CountDownLatch latch;
                do {
                    latch = taskLatch;
                    latch.await();
                } while (latch != taskLatch);
                Log.d(TAG, "looper ending - tasks finished");
            } catch (InterruptedException e) {
                Log.w(TAG, "waiter "+e.getMessage());
            }
            
            if(!cancelWaiting){
                runOnUiThread(new Runnable(){

                    public void run() {
                        if(!cancelWaiting){
                            showNextActivity();
                        }
                    }});
            }
        }
        
    };

    /**
     * sets the window pixel format before the content view is set.
     */
    @Override
    protected void onSetContentView() {
        // pre init views
        final Window win = getWindow();
        win.getAttributes().format = PixelFormat.RGBA_8888;
        
        // do set contentview
        super.onSetContentView();
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // The wait runs on its own thread so the UI thread is not blocked. The thread is quit in
        // onSaveInstanceState and onDestroy.
        backgroundThread = new HandlerThread("SplashscreenBackground");
        backgroundThread.start();
        handler = new Handler(backgroundThread.getLooper());
        
        settings = getSharedPreferences(PREFS_NAME, 0);
        
        final SharedPreferences.Editor editor = Utils.compatEditor(settings.edit());
        
        if (icicle == null) {
            
            // first start -> only once do things before anything
            editor.putBoolean("appShowSmsNotDefault", true).commit();
            
            // With the counter disabled, the static appstartCount keeps whatever value it already
            // holds in this process.
            boolean disabledCounter = settings.getBoolean("disable_count", false);
            if(!disabledCounter){
                appstartCount = settings.getInt("appStartCount", 0);
                appstartCount++;
                editor.putInt("appStartCount", appstartCount).commit();
            }
            
            // check whether the dataobject needs to be created
            if(((SmsLibApplication)getApplication()).getNeedsUpdate()){
                ((SmsLibApplication)getApplication()).initializeDataObject();
                ((SmsLibApplication)getApplication()).setNeedsUpdate(false);
            }
        
            CountDownLatch debugLoader = new CountDownLatch(1);
            ((SmsLibApplication)getApplication()).loadDebugProperties(debugLoader);
            
            try{
                Log.w(TAG, "waiting for debug settings...");
                // No timeout: onCreate blocks the UI thread until the latch passed to
                // loadDebugProperties is counted down.
                debugLoader.await();
                Log.w(TAG, "... finished");
            } catch (InterruptedException e) {
                Log.w(TAG, e.getMessage());
            }
            
            checkGCMRegistration();
            setDefaultNotificationSounds();
            
            // A negative extra is clamped to 0 by setAdditionalWaitTime.
            setAdditionalWaitTime(getIntent().getLongExtra(EXTRA_ADDTIONAL_WAIT_TIME, 0));
            
            splashLatchTime = SPLASHTIME + additionalWaitTime;
            splashLatch = new CountDownLatch(1);
            // increaseTaskCount calls made before this point size the latch. Later calls replace
            // it with one that holds one more.
            taskLatch = new CountDownLatch(taskCount);
            
            handler.post(waiter);
            startTime = System.currentTimeMillis();
        } else {

            long timeActive = 0;
            
            // Without a saved state entry, timeActive stays 0, no extra wait from the Intent is
            // applied, and taskCount stays 0.
            if (icicle.containsKey(STATE)) {
                Bundle state = icicle.getBundle(STATE);
                timeActive = state.getLong(STATE_TIMEACTIVE);
                // Shifts startTime back so a later save reports the total time active across
                // recreations.
                startTime = System.currentTimeMillis() - timeActive;
                setAdditionalWaitTime(getIntent().getLongExtra(EXTRA_ADDTIONAL_WAIT_TIME, 0));
                // Restores the number of tasks still open at save time, so tasks that already
                // finished are not waited for again.
                taskCount = state.getInt(STATE_TASKCOUNT);
            }
            
            // On recreation only the remaining time is waited. With an extra of 2000 and 600 ms
            // already active: max(0, 1000 + 2000 - 600) = 2400 ms.
            splashLatchTime = Math.max(0, SPLASHTIME + additionalWaitTime - timeActive);
            splashLatch = new CountDownLatch(1);
            taskLatch = new CountDownLatch(taskCount);
            
            handler.post(waiter);
            
            // check currently active registration task 
            Object task = getLastCustomNonConfigurationInstance();
            if(task instanceof RegisterFreeMessageServiceTask){
                regFmTask = (RegisterFreeMessageServiceTask)task;
                regFmTask.attachAsyncTaskHolder(taskHolder);
            } else if(task instanceof UnregisterFreeMessageServiceTask){
                unregFmTask = (UnregisterFreeMessageServiceTask) task;
                unregFmTask.attachAsyncTaskHolder(taskHolder);
            }
            
        }
        
    }

    private void checkGCMRegistration() {
        // currently nothing to check here
    }
    
    protected void onEnsureGcmRegistered() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // reset close-on-force-update flag
        ApplicationConstants.getInstance().setAppUpdateCloseOnForce(false);

        // The flag is cleared only in the callback, so an unregister that does not complete is
        // started again on the next onResume. A missing ownerPhone is passed on as "".
        if (settings.getBoolean("force_unregister_freemessage", false)) {
            Log.d(TAG, "start unregister");
            String number = settings.getString("ownerPhone", "");
            unregFmTask = new UnregisterFreeMessageServiceTask(taskHolder, new Callback<Boolean>() {

                public void doCallback(Boolean value) {
                    Log.d(TAG, "unregister finish: "+value);
                    settings.edit().putBoolean("force_unregister_freemessage", false).commit();
                    
                }
            });
            unregFmTask.execute(number);
        }
    }

    private final RotationAwareAsyncTask.IRotationAwareTaskHolder<String> taskHolder = new RotationAwareAsyncTask.IRotationAwareTaskHolder<String>(){

        public void onUpdateRotationAwareTaskProgress(String... params) {
            
        }

        public void onStartRotationAwareTask() {
            
        }

        // Every finishing rotation-aware task counts down the shared taskLatch.
        public void onFinishRotationAwareTask() {
            taskFinished();
        }

        public void onShowRotationAwareTaskError(Bundle data) {
            
        }

        public Context getContext() {
            return SplashscreenLibActivity.this;
        }};
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The holder is detached so the retained task keeps no reference to this instance. Only
        // one task is retained, and a register task takes precedence.
        if(regFmTask != null){
            regFmTask.detachAsyncTaskHolder();
            return regFmTask;
        } else if (unregFmTask != null) {
            unregFmTask.detachAsyncTaskHolder();
            return unregFmTask;
        }
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // save state here
        
        Bundle state = new Bundle();
        state.putLong(STATE_TIMEACTIVE, (System.currentTimeMillis() - startTime));
        // Saves the latch's remaining count rather than taskCount, so finished tasks are not
        // restored.
        state.putInt(STATE_TASKCOUNT, (int)taskLatch.getCount());
        outState.putBundle(STATE, state);
        /*
         * stop the waiter, a recreated instance starts its own
         */
        backgroundThread.quit();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        /* stop the waiter thread */
        cancelWaiting = true;
        backgroundThread.interrupt();
        backgroundThread.quit();
    };

    /**
     * The splash screen never checks for app updates.
     * 
     * @return <b>false</b> 
     */
    @Override
    protected final boolean isCanCheckAppUpdate() {
        return false;
    }
    
    /**
     * @return {@link #isCanCheckAppUpdate()}, which is always false.
     */
    @Override
    public boolean onFinishAfterForceUpdate() {
        return isCanCheckAppUpdate();
    }
    
    /**
     * can be used to increase the number of tasks that could be executed until showing the nextScreen (even if it would be ready).
     * <p>Remember: you have to decrease by call {@linkplain #taskFinished()})
     */
    protected final void increaseTaskCount(){
        taskCount++;
        if (taskLatch != null) {
            // A waiter on the old latch is let go and waits on the new one instead.
            final CountDownLatch old = taskLatch;
            taskLatch = new CountDownLatch((int) old.getCount() + 1);
            while (old.getCount() > 0) {
                old.countDown();
            }
        }
    }
    
    /**
     * Calls beyond the latch's count have no effect, because countDown at zero does nothing.
     */
    protected final void taskFinished(){
        taskLatch.countDown();
    }
    
    /**
     * Negative values become 0.
     */
    public void setAdditionalWaitTime(long additionalWaitTime){
        this.additionalWaitTime = Math.max(0, additionalWaitTime);
    }

    private void setDefaultNotificationSounds() {
        String def = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, 0).edit();
        // Fills in the default notification sound only when none is stored yet, so a user's choice
        // is kept.
        if(TextUtils.isEmpty(settings.getString("sound_conversation_open", ""))){
            editor.putString("sound_conversation_open", def);
        }
        editor.commit();
    }
    
    /**
     * Runs on the UI thread. Credentials are loaded first because the following checks read them.
     */
    private void showNextActivity() {
        Log.i(TAG, "next activity");
        final Intent next = new Intent();
        next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // load the stored credentials
        CredentialLocker.loadCredentials(this);
        
        // The debug switch clears credentials and freemessage mode, so the wizard is chosen below.
        if(ApplicationConstants.isDebug("wizards-start", "force")){
            // clear credentials and freemessage mode
            settings.edit().putBoolean("freemessage_mode", false).commit();
            CredentialLocker.setCredentials(this, "", "");
        }
        
        // check whether we can start the app (override to add own checks)
        boolean isEverythingSetup = onCheckCanStartApp();
        
        // check whether the user has already entered credentials
        isEverythingSetup &= checkHasCredentialsEntered();
        // also check that there is a verified sender number
        isEverythingSetup &= checkHasVerifiedSenderNumber(); 
        
        if(settings.getBoolean("freemessage_mode", false)){
            // in freemessage mode the own phone number has to be set, otherwise the wizard is started
            isEverythingSetup &= checkHasOwnerPhone();
        }
        
        // With EXTRA_DONT_REDIRECT_NEXT set, nothing is started and this activity stays open.
        if (!getIntent().getBooleanExtra(EXTRA_DONT_REDIRECT_NEXT, false)) {
            if (isEverythingSetup) {
                onStartHomeActivity(next);
                Log.i(TAG, "... home");
            } else {
                Log.i(TAG, "... wizard");
                next.setAction(StartWizardsLibActivity.ACTION_START_WIZARDS);
                onStartWizardActivity(next);
            }
            startActivity(next);
            finish();
        }
    }

    /**
     * check already has enter credential by user...
     */
    protected boolean checkHasCredentialsEntered() {
        return CredentialLocker.hasCredentials(this);
    }
    
    /**
     * check that there was a verified sender number assigned.
     */
    protected boolean checkHasVerifiedSenderNumber() {
        return NumberVerificationServiceHelper.hasVerifiedSenderNumber(this);
    }
    
    /**
     * check the user has entered own phone number
     */
    protected boolean checkHasOwnerPhone () {
        return !TextUtils.isEmpty(settings.getString("ownerPhone", null));
    }
    
    /**
     * @return <em>true</em> if the app can be started <em>(default: true)</em>.
     */
    protected boolean onCheckCanStartApp() {
        return true;
    }
    
    /**
     * Load the {@link StartWizardsLibActivity} intent. If you want to redirect to another Activity or Action, overwrite
     * this method.
     */
    protected void onStartWizardActivity( final Intent nen ) {
        nen.setClass(this, getActivityImplRouter().getStartWizardsClass());
    }
    
    @Override
    protected final boolean onStartContactSelectionActivity(Intent intent) {
        // do nothing.
        return false;
    }
    
    @Override
    protected final boolean onStartSettingsActivity(Intent intent) {
        // don't start intent!
        return false;
    }

    @Override
    protected final boolean onStartInfoActivity(Intent intent) {
        // don't start intent!
        return false;
    }

    @Override
    protected final boolean onStartRecommendActivity(Intent intent) {
        // don't start intent!
        return false;
    }

    @Override
    protected CharSequence onUpdateCapabilitiesInfo(
            AbstractCapabilitesInfo capabilities) {
        // not used here.
        return null;
    }
}
