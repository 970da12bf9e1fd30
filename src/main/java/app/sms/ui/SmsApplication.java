package app.sms.ui;

import android.Manifest.permission;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.lib.core.CoreInitializer;
import app.lib.support.ContactLookup;
import app.lib.support.ContextRegistry;
import app.lib.support.MemoryCache;
import app.lib.support.SupportInitializer;
import app.mms.MmsApplication;
import app.messaging.notify.AbstractContactResolver;
import app.messaging.notify.AppLogger;
import app.messaging.notify.CredentialLocker;
import app.messaging.notify.DelegatingMessage;
import app.messaging.notify.MultiMessageException;
import app.messaging.notify.PrefsUtil;
import app.messaging.notify.SmsUtils;
import app.data.model.QueryMap;
import app.resources2.LibraryResources;
import app.resources2.ResourceIds;
import app.sender.wizard.WizardStarterActivity;
import app.share.intent.PageLauncher;
import app.share.intent.PageNavigator;

import de.sydevia.mobile.android.smslib.provider.blacklist.BlacklistProvider;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.provider.registration.RegistrationProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SMSProvider;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;
import de.sydevia.mobile.android.smslib.services.BackgroundActivityService;
import de.sydevia.mobile.android.smslib.services.ConnectionChangeReceiver;
import de.sydevia.mobile.android.smslib.services.ErrorMessageResolver;
import de.sydevia.mobile.android.smslib.services.SMSNotificationReceiver;
import de.sydevia.mobile.android.smslib.services.ServiceActionRegistry;
import de.sydevia.mobile.android.smslib.services.ServiceCallback;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;
import de.sydevia.mobile.android.smslib.services.ServiceErrors;
import de.sydevia.mobile.android.smslib.services.ServiceFault;
import de.sydevia.mobile.android.smslib.services.blacklist.BlacklistService;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageService;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageServiceHelper;
import de.sydevia.mobile.android.smslib.services.freemessage.FreemessageServiceResponse;
import de.sydevia.mobile.android.smslib.services.group.GroupService;
import de.sydevia.mobile.android.smslib.services.number.LegacyNumberVerificationService;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService2;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationService;
import de.sydevia.mobile.android.smslib.services.sms.SmsKeys;
import de.sydevia.mobile.android.smslib.services.sms.SmsSendService;
import de.sydevia.mobile.android.smslib.services.statistics.StatisticService;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Level;

/**
 * Application base that registers library keys, URIs and logging in its constructor. In onCreate
 * it opens preferences, installs a crash handler in production builds, binds the free message
 * service and routes that service's responses through an inner callback. It then switches free
 * message mode off and may start a contact update. Debug tooling works in two steps:
 * startDebugThread assigns the debug preferences and posts a loader, and applyDebugSettings
 * applies properties such as backend, logging, restart and force-update overrides. Subclasses
 * supply the event logger, data store, debug config, component classes and service handler. The
 * static instance makes the object reachable from code without a Context.
 */
public abstract class SmsApplication extends MmsApplication implements PresenterFactory {
    /**
     * Set in the constructor, so getInstance returns this object even before onCreate has run; a
     * later construction would replace it.
     */
    private static SmsApplication sInstance = null;
    /**
     * Unlike sInstance, this is only assigned partway through onCreate, so it is null until then.
     */
    @Deprecated
    public static PresenterFactory legacyInstance;
    /**
     * Only startDebugThread assigns this field. applyDebugSettings writes to it, so calling that
     * method before startDebugThread would throw a NullPointerException.
     */
    SharedPreferences debugPreferences;
    /**
     * Opened in onCreate. Every method that reads it, including reportCrash,
     * canCheckContactRegistrations, requestOutboxSend and updateNotificationReceiver, needs
     * onCreate to have run first.
     */
    SharedPreferences preferences;
    // Held here: SharedPreferences keeps its listeners only weakly.
    private FreeMessageModeListener freeMessageModeListener;
    private FreeMessageConnection freeMessageConnection;
    /**
     * Null until onCreate calls createDataStore, so getDataSource returns null and createPresenter
     * passes null before then.
     */
    private PageLauncher dataStore;
    private boolean initialized;
    /**
     * Created in onCreate before the service is bound, because onServiceConnected registers it as
     * a listener.
     */
    private ServiceCallbackHandler serviceCallback;
    /**
     * Final and assigned last in the constructor, after registerServices and its onPostInit hook
     * have run, so neither of those can read it.
     */
    private final QueryMap eventLogger;
    private TelephonyManager telephonyManager;
    private MemoryCache memoryCache;
    private ContactLookup contactLookup;
    private AbstractContactResolver appData;

    /**
     * Runs before onCreate and before any subclass field initializers. createDebugConfig,
     * createEventLogger and onPostInit are called from here, so their overrides must not rely on
     * subclass fields or on the base context, which Android attaches after construction.
     */
    public SmsApplication() {
        sInstance = this;
        appData = AbstractContactResolver.getInstance();
        this.configureLogging();
        AppConstants.inject(this.createDebugConfig());
        this.registerServices();
        this.eventLogger = this.createEventLogger();
    }

    /**
     * Default log4j setup: logcat output only, no file appender, root level ERROR.
     * applyDebugSettings can later reset this with its own configuration.
     */
    final void configureLogging() {
        LogConfigurator builder = new LogConfigurator();
        builder.setUseFileAppender(false);
        builder.setUseLogCatAppender(true);
        builder.setRootLevel(Level.ERROR);
        builder.configure();
    }

    /**
     * Records the restart time through the given editor, schedules this package's launcher
     * activity to start one second later with an RTC wakeup alarm, then kills the process. Nothing
     * after killProcess runs. The recorded time is what applyDebugSettings checks before
     * restarting again.
     */
    void restartApp(SharedPreferences.Editor editPrefs) {
        AppLogger.logVerbose("SmsLibApplication", "about to restart app");
        Toast.makeText(this.getApplicationContext(), "Restarting ...", Toast.LENGTH_SHORT).show();
        editPrefs.putLong("appRestartedAt", System.currentTimeMillis()).commit();
        Intent restart = new Intent(Intent.ACTION_MAIN);
        restart.addCategory(Intent.CATEGORY_LAUNCHER);
        restart.setPackage(this.getPackageName());
        restart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_CANCEL_CURRENT cancels any matching pending intent before creating this one, so
        // only the latest restart stays scheduled.
        PendingIntent startIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, restart, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, startIntent);
        Process.killProcess(Process.myPid());
    }

    /**
     * Wraps the current default uncaught exception handler in a CrashToastHandler, which receives
     * that handler as a delegate. If no default handler is set, nothing is installed.
     */
    private void installCrashHandler(String reportKey) {
        this.preferences.contains("crittercismOptOut");
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (defaultHandler != null) {
            Thread.UncaughtExceptionHandler errorHandler = new CrashToastHandler(this, defaultHandler);
            Thread.setDefaultUncaughtExceptionHandler(errorHandler);
        }
    }

    public static SmsApplication getInstance() {
        return sInstance;
    }

    /**
     * Applies debug properties loaded into AppConstants.properties. Each section is independent,
     * acts only when its property is present, and announces what it did with a toast.
     */
    final void applyDebugSettings() {
        Toast.makeText(this.getApplicationContext(), "Applying debug settings.",
            Toast.LENGTH_SHORT).show();

        if (AppConstants.hasProperty("backend")) {
            // Setting backend to test turns debug off, which makes isProductionBuild report true.
            // Any other value turns debug on.
            if ("test".equals(AppConstants.properties.getProperty("backend"))) {
                AppConstants.getInstance().setDebugEnabled(false);
                Toast.makeText(this.getApplicationContext(), "Using PreLive-Services.",
                    Toast.LENGTH_SHORT).show();
            } else {
                AppConstants.getInstance().setDebugEnabled(true);
                Toast.makeText(this.getApplicationContext(), "Using Live-Services.",
                    Toast.LENGTH_SHORT).show();
            }
        }

        // logging
        String levelStr = AppConstants.properties.getProperty("logging-level");
        String filename = AppConstants.properties.getProperty("logging-file");
        if (levelStr != null) {
            // log4j's toLevel falls back to DEBUG for a level name it does not recognise.
            Level level = Level.toLevel(levelStr);
            LogConfigurator builder = new LogConfigurator();
            builder.setInternalDebugging(true);
            builder.setResetConfiguration(true);
            builder.setRootLevel(level);
            builder.setUseLogCatAppender(true);
            builder.setImmediateFlush(true);
            // With a file name, logging goes to that path under the external storage root, and the
            // file is created if absent. A failure to create it is ignored, and the configuration
            // still points at that path.
            if (filename != null) {
                File logFile = new File(Environment.getExternalStorageDirectory(), filename);
                if (!logFile.isFile()) {
                    try {
                        logFile.createNewFile();
                    } catch (IOException e) {
                    }
                }
                // Asks the media scanner to index the log file so it appears when the storage is
                // browsed.
                this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(logFile)));
                builder.setFileName(logFile.getAbsolutePath());
                builder.setMaxFileSize(10485760L); // 10 mb limit
                builder.setFilePattern("%-5.5p\t%d\t%-35.35c\t%m%n");
            } else {
                builder.setUseFileAppender(false);
            }
            builder.configure();
            Toast.makeText(this.getApplicationContext(), "Logging level " + level + " enabled.",
                Toast.LENGTH_SHORT).show();
        }

        // enable service monitoring
        if (AppConstants.hasPropertyValue("enable-service-monitoring", "true")) {
            // The flag is only persisted to the debug preferences; this class never reads it back.
            this.debugPreferences.edit().putBoolean("enable-service-monitoring", true).commit();
            Toast.makeText(this.getApplicationContext(), "Service monitoring enabled.",
                Toast.LENGTH_SHORT).show();
        }

        // restart application
        if (AppConstants.hasPropertyValue("force-restart", "true")) {
            // Restarts only if the last recorded restart is at least 30 s old. With no record, the
            // default 0 passes and the app restarts. restartApp then stores the current time, so
            // the relaunched process skips the restart and the cycle stops after one round.
            long timestamp = this.debugPreferences.getLong("appRestartedAt", 0L);
            long now = System.currentTimeMillis();
            long thirtySecondsAgo = now - 1000 * 30;
            if (timestamp <= thirtySecondsAgo) {
                this.restartApp(this.debugPreferences.edit());
            }
        } else {
            // Without force-restart, the stored timestamp is dropped, so turning the property on
            // again restarts once more.
            this.debugPreferences.edit().remove("appRestartedAt").commit();
        }

        // reset GCM
        if (AppConstants.hasPropertyValue("reset-gcm", "true")) {
            // Clears every entry in that named preference file, which holds the registration info
            // the toast refers to.
            PrefsUtil.namedPrefs(this, "com.google.android.gcm").edit().clear().commit();
            AppLogger.logInfo("SmsLibApplication", "Cleared GCM registration info.");
            Toast.makeText(this.getApplicationContext(), "Cleared GCM registration info.",
                Toast.LENGTH_SHORT).show();
        }

        // customized Force-Update
        if (AppConstants.hasProperty("forceupdate-interval")
            || AppConstants.hasProperty("forceupdate-url")) {
            // Wraps the current AppConstants instance. The wrapper takes the values set below and
            // is injected in place of the current instance.
            DelegatingMessage expirable = new DelegatingMessage(AppConstants.getInstance());
            String interval = AppConstants.properties.getProperty("forceupdate-interval");
            if (interval != null) {
                try {
                    // The interval is given in minutes; for example, "15" becomes 15 * 1000 * 60 =
                    // 900000 ms. The product is an int, so values above 35791 minutes wrap around.
                    // A non-numeric value is skipped silently, with no toast.
                    int value = Integer.parseInt(interval) * 1000 * 60;
                    expirable.setCachedId(value);
                    Toast.makeText(this.getApplicationContext(), "Will check ForceUpdate every " +
                            interval + "min .", Toast.LENGTH_SHORT).show();
                } catch (NumberFormatException e) {
                }
            }
            String uri = AppConstants.properties.getProperty("forceupdate-url");
            if (uri != null) {
                expirable.setCachedText(uri);
                Toast.makeText(this.getApplicationContext(), "Will check ForceUpdate from " + uri +
                        " .", Toast.LENGTH_SHORT).show();
            }
            AppConstants.inject(expirable);
            // Removes the stored next-check time from the update preferences, so the old schedule
            // does not carry over.
            PrefsUtil.namedPrefs(this, "update").edit().remove("appUpdateNextChecked").commit();
        }
    }

    /**
     * Runs each library class's static setup for action names, keys, URIs and error handling
     * before any service, provider or screen uses them. It finishes with the onPostInit hook,
     * which therefore also runs inside the constructor.
     */
    private void registerServices() {
        ServiceErrorFactory.registerHandler(new ErrorMessageResolver());
        new ServiceErrors();
        GcmActions.init();
        AbstractService.initKeys();
        StatisticService.initAction();
        BackgroundActivityService.initActions();
        LegacyNumberVerificationService.initActions();
        NumberVerificationService2.initKeys();
        BlacklistService.initKeys();
        FreeMessageService.initKeys();
        GroupService.initKeys();
        RegistrationService.initKeys();
        SmsSendService.init();
        SmsKeys.initKeys();
        BlacklistProvider.initUris();
        FreeMessageProvider.initUris();
        RegistrationProvider.init();
        SMSProvider.init();

        WizardStarterActivity.initActionNames();
        AbstractNewMessageActivity.initKeys();
        BlockContactsActivity.applyActionBarSettings();
        ContactSelectionActivity.applyActionBarSettings();
        SettingsActivityBase.init();
        AbstractService.initKeys();

        this.onPostInit();
    }

    /**
     * Each call builds a new PrefsShakeTrigger over the default shared preferences, the given
     * click handler and the data store.
     */
    @Override
    public final ShakeTrigger createPresenter(TextSink clickHandler) {
        SharedPreferences prefs = this.getPreferences2();
        PageNavigator parameterMap = this.getDataSource();
        return new PrefsShakeTrigger(prefs, clickHandler, parameterMap);
    }

    @Override
    public final PageNavigator getDataSource() {
        return this.dataStore;
    }

    // Activity interface for debugging

    public void logIntent(BaseActivity ref, ActivityState... state) {
        // Logs nothing unless AppConstants has a database name; the same check also gates
        // handleServiceResult and reportCrash. One state gives "STATE Name", plus the intent as an
        // intent-scheme URI (flag 1) when the state is startState. Several states give ">>> Name
        // a-b-c". An empty array gives ">>> Name ", and a null array logs nothing. Any exception
        // is logged, not thrown.
        if (AppConstants.getInstance().getDatabaseName() == null) {
            return;
        }

        StringBuilder sb;
        try {
            if (state != null) {
                sb = new StringBuilder(128);
                if (state.length == 1) {
                    sb.append(state[0].toString()).append(" ").append(ref.getClass()
                        .getSimpleName());
                    if (state[0] == ActivityState.startState) {
                        sb.append(" [").append(ref.getIntent().toUri(1)).append("]");
                    }
                } else {
                    sb.append(">>> ").append(ref.getClass().getSimpleName()).append(" ");
                    for (int i = 0; i < state.length; i++) {
                        sb.append(state[i].toString());
                        if (i < state.length - 1) {
                            sb.append("-");
                        }
                    }
                }
                AppLogger.logVerbose("SmsLibApplication", sb.toString());
            }
        } catch (Exception e) {
            AppLogger.logInfoWithError("SmsLibApplication", e);
        }
    }

    public void handleServiceResult(AbstractServiceResponse<? extends ServiceFault> result) {
        if (AppConstants.getInstance().getDatabaseName() == null) {
            return;
        }

        // The four no-connection errors are dropped without logging or reporting.
        if (ServiceError.matchesAny(result.getError(),
            ServiceErrors.noActiveNetworkConnection,
            ServiceErrors.hostUnreachableNoActiveNetworkConnection,
            ServiceErrors.couldNotEstablishConnectionNoActiveNetworkConnection,
            ServiceErrors.unknownHostNoActiveNetworkConnection)) {
            return;
        }
        Throwable e = result.getThrowable();
        AppLogger.logInfoWithError("SmsLibApplication", e);
        // The throwable is logged even when it is null, but only a non-null one is reported. It is
        // wrapped with the response class name and the action, on separate lines.
        if (e != null) {
            String log = result.getClass().getName() + "\n" + result
                .action.toString();
            this.reportCrash(new MultiMessageException(log, e));
        }
    }

    /**
     * Starts a single-use looper thread. The debug preferences are opened on the calling thread
     * before the post, so the loader sees them, and the latch is passed on to the loader.
     */
    public void startDebugThread(CountDownLatch counter) {
        HandlerThread debug = new HandlerThread("Debugging");
        debug.start();
        Handler debugger = new Handler(debug.getLooper());
        this.debugPreferences = PrefsUtil.namedPrefs(this,
            "preferences_debug");
        debugger.post(new DebugPropertiesLoader(this, counter));
        // The thread ends once the loader has run.
        debug.quitSafely();
    }

    public final void setInitialized(boolean value) {
        this.initialized = value;
    }

    /**
     * Listener added to the free message service. Failed responses go to handleServiceResult;
     * successful ones are handled as free message responses.
     */
    private class ServiceCallbackHandler implements ServiceCallback {

        @Override
        public void onResponse(AbstractServiceResponse<?> result) {
            if (result.hasFailed()) {
                try {
                    // Errors raised while reporting are swallowed so they never escape into the
                    // service's listener dispatch.
                    SmsApplication.this.handleServiceResult(result);
                } catch (Exception e) {
                }
                return;
            }

            // The cast holds as long as this listener is only added to FreeMessageService, which
            // is what FreeMessageConnection does.
            FreemessageServiceResponse response = (FreemessageServiceResponse)
                result;
            switch (response.action) {
                case FETCH_NEW_MESSAGES:
                    // Only a successful fetch of new messages is handled; every other action
                    // leaves the switch untouched.
                    if (response.isSuccess()) {
                        try {
                            FreeMessageServiceHelper.handleFetchResponse(SmsApplication.this,
                                    response);
                        } catch (NullPointerException e) {
                            Log.w("SmsLibApplication", "It seems the ServiceConstants answered with an empty body");
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Bound from onCreate with BIND_AUTO_CREATE. The binder cast requires the service to return an
     * AbstractService.ServiceBinder, which works only for a service in the same process.
     */
    public class FreeMessageConnection implements ServiceConnection {

        private FreeMessageService service;
        private boolean connected = false;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AbstractService.ServiceBinder temp = (AbstractService.ServiceBinder) binder;
            this.service = (FreeMessageService) temp.getService();
            this.service.addListener(SmsApplication.this.serviceCallback);
            this.connected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Undoes the listener registration from onServiceConnected. The system calls this only
            // after a connection, so service is set at this point.
            this.service.removeListener(SmsApplication.this.serviceCallback);
            this.service = null;
        }
    }

    /**
     * startService uses this check to flag starts of app service intents that are not explicit.
     */
    protected boolean isExplicitIntent(Intent intent) {
        return ServiceActionRegistry.resolveIntentClass(this, intent);
    }

    /**
     * Returns false when no database name is configured or the stored opt-out preference is true.
     * Otherwise it wraps the error, reusing it if it is already a MultiMessageException, appends
     * each extra message, and returns true.
     */
    public boolean reportCrash(Throwable error, String... messages) {
        if (AppConstants.getInstance().getDatabaseName() == null) {
            return false;
        }
        if (this.preferences.getBoolean("crittercismOptOut", false)) {
            return false;
        }

        MultiMessageException wrapper = (error instanceof MultiMessageException) ?
                (MultiMessageException) error : new MultiMessageException(error);

        if (messages.length > 0) {
            for (String message : messages) {
                wrapper.addMessage(message);
            }
        }
        Thread dummy = new Thread(new NoopRunnable(this));
        dummy.start();

        return true;
    }

    @Override
    public MemoryCache getPreferences() {
        return memoryCache;
    }

    @Override
    public TelephonyManager getTelephonyManager() {
        // Fetched once from the application context and cached for later calls.
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) this.getApplicationContext()
                .getSystemService(TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    @Override
    public ContactLookup getSettings() {
        // Created on first use around this application and cached afterwards.
        if (this.contactLookup == null) {
            this.contactLookup = new ContactLookup(this);
        }
        return this.contactLookup;
    }

    /**
     * True only when free message mode is on, an owner phone is stored, and at least one
     * AppConstants day has passed since lastRegistrationCheck. With no stored check, the default 0
     * makes the wait always long enough.
     */
    protected boolean canCheckContactRegistrations() {
        boolean can = false;
        if (this.preferences.getBoolean("freemessage_mode", false)) {
            String ownerPhone = this.preferences.getString("ownerPhone", "");
            if (!TextUtils.isEmpty(ownerPhone)) {
                long latestDate = this.preferences.getLong("lastRegistrationCheck", 0L);
                long timeBetweenChecks = System.currentTimeMillis() - latestDate;
                long minimumWait = AppConstants.getInstance().getOneDayMillis();
                if (timeBetweenChecks >= minimumWait) {
                    can = true;
                }
            }
        }
        AppLogger.logVerbose("SmsLibApplication", "canCheckContactRegistrations=" + can);
        return can;
    }

    /**
     * Production means debug is disabled, which the backend debug property can switch at runtime.
     */
    protected boolean isProductionBuild() {
        return !AppConstants.getInstance().isDebugEnabled();
    }

    public boolean hasMissingPermissions() {
        // Before Android 6.0 (M), permissions are granted at install time, so none can be missing;
        // getMissingPermissions uses the same rule.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        Set<String> permissions = this.getRequiredPermissions();
        for (String permission : permissions) {
            if (!SmsUtils.hasPermission(this, permission)) {
                return true;
            }
        }
        return false;
    }

    protected void updateNotificationReceiver() {
        // notifyNewSms counts as true when it has never been set.
        boolean allowAll = this.preferences.getBoolean("notifyNewSms", true);
        if(allowAll) {
            SMSNotificationReceiver.notifyIfPreferenceEnabled(this);
        } else {
            SMSNotificationReceiver.notifyAsync(this);
        }
    }

    /**
     * Called from the constructor, before subclass fields are initialized.
     */
    protected abstract QueryMap createEventLogger();

    /**
     * Called from onCreate after loadAppData; the result becomes the data source.
     */
    protected abstract PageLauncher createDataStore();

    public int getPlaceholderLayout() {
        return LibraryResources.placeholder_library;
    }

    public abstract ComponentClasses getComponentClasses();

    /**
     * Called from the constructor. The result is injected into AppConstants before
     * registerServices runs.
     */
    protected abstract AppConstants.AppConstantsCreator createDebugConfig();

    public final QueryMap getEventLogger() {
        return this.eventLogger;
    }

    @Override
    public void onCreate() {
        try {
            // Loading the class here runs its static initialisation on the thread that runs
            // onCreate, before anything else can touch it.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e1) {
        }

        super.onCreate();
        ContextRegistry.init(this);
        CoreInitializer.init(this);
        SupportInitializer.init(this);
        // Opened before isProductionBuild and before the crash handler setup, and before every
        // other method that reads preferences.
        this.preferences = this.getSharedPreferences("preferences", MODE_PRIVATE);
        AppConstants.getInstance().setDebug(AppConstants.getInstance().isDebugEnabled());

        this.memoryCache = new MemoryCache(this.getApplicationContext());

        AppLogger.logVerbose("SmsLibApplication", "Trying to init Crash report sending feature");

        // The crash handler is installed only for production builds that have a database name set.
        if (this.isProductionBuild()) {
            String reportKey = AppConstants.getInstance().getDatabaseName();
            if (reportKey != null) {
                this.installCrashHandler(reportKey);
            }
        }
        legacyInstance = this;
        this.serviceCallback = new ServiceCallbackHandler();
        this.freeMessageConnection = new FreeMessageConnection();
        // BIND_AUTO_CREATE creates the service if it is not already running. Nothing in this class
        // unbinds it.
        this.bindService(new Intent(this.getApplicationContext(), FreeMessageService.class),
            this.freeMessageConnection, BIND_AUTO_CREATE);

        this.loadAppData();
        this.dataStore = this.createDataStore();
        CredentialLocker.loadCredentials(this);
        this.freeMessageModeListener = new FreeMessageModeListener(this);
        this.preferences.registerOnSharedPreferenceChangeListener(this.freeMessageModeListener);

        // If free message mode was on, a forced unregister is flagged; the mode is then switched
        // off at every startup. The listener registered just above can observe these edits.
        if (this.preferences.getBoolean("freemessage_mode", false)) {
            this.preferences.edit().putBoolean("force_unregister_freemessage", true).commit();
        }
        this.preferences.edit().putBoolean("freemessage_mode", false).commit();
        AppLogger.logVerbose("SmsLibApplication", "Disable freemessage");
        // Starts the contact update service through this class's own startService override.
        if (this.canCheckContactRegistrations()) {
            Intent updatePhoneContacts = new Intent(BackgroundActivityService.updateContactsAction);
            this.startService(updatePhoneContacts);
        }
        this.updateNotificationReceiver();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops the in-memory cache when the system reports low memory.
        this.memoryCache.clear();
    }

    public Set<String> getMissingPermissions() {
        Set<String> missing = new HashSet<String>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return missing;
        }
        Set<String> permissions = this.getRequiredPermissions();
        for (String permission : permissions) {
            if (!SmsUtils.hasPermission(this, permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public final boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Five runtime permissions, returned as an unmodifiable set. A subclass can override this to
     * change what hasMissingPermissions and getMissingPermissions check.
     */
    public Set<String> getRequiredPermissions() {
        return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            permission.READ_CONTACTS, permission.READ_SMS, permission.RECEIVE_SMS,
            permission.RECEIVE_MMS, permission.WRITE_EXTERNAL_STORAGE)));
    }

    public abstract ServiceActionRegistry createServiceHandler();

    @Override
    public ComponentName startService(Intent intent) {
        // A start that is not explicit is only logged, with a new IllegalStateException for its
        // stack trace. Nothing is thrown, and the start still goes ahead.
        if (ServiceActionRegistry.isAppIntent(intent) && !this.isExplicitIntent(intent)) {
            AppLogger.logInfoWithError2("SmsLibApplication", "Service start isn't explicit! " +
                intent.toString(), new IllegalStateException());
        }
        return super.startService(intent);
    }

    protected void onPostInit() {
    }

    public final SharedPreferences getPreferences2() {
        return PrefsUtil.defaultPrefs(this);
    }

    public MessageReceiver createCrashSettings() {
        return new StandardSmsSender();
    }

    /**
     * Fills the shared contact resolver's quotes from the string array resource. It does nothing
     * if the resolver instance was null at construction.
     */
    public final void loadAppData() {
        AppLogger.logVerbose("SmsLibApplication", "initializeDataObject");
        if (this.appData != null) {
            String[] wishes = this.getResources().getStringArray(ResourceIds.sprueche);
            this.appData.quotes = wishes;
        }
    }

    public void requestOutboxSend() {
        // Increments the stored outbox request counter (0 becomes 1 on the first call), then asks
        // SmsUtils to enable ConnectionChangeReceiver.
        int value = this.preferences.getInt("outboxMessageSendRequestCount", 0);
        this.preferences.edit().putInt("outboxMessageSendRequestCount", ++value).commit();
        SmsUtils.enableReceiver(this, ConnectionChangeReceiver.class);
    }

}
