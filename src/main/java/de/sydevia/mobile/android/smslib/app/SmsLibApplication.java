/*
 * Application base class for a messaging library: it wires process-wide setup, crash reporting, a
 * debug test mode and service plumbing that concrete apps extend. The constructor publishes the
 * singleton, sets up logcat-only logging, injects the subclass's constants and runs every
 * component's static initConstants before any Android lifecycle call. onCreate then initializes
 * the MMS helpers, forces the free-message mode off, starts Crittercism when allowed, builds the
 * statistics API, loads credentials and syncs the SMS receiver with its preference.
 * loadDebugProperties switches between test and live mode using a secret-checked properties file
 * on external storage, restarting the process through an alarm when the mode changes.
 */
package de.sydevia.mobile.android.smslib.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.mms.layout.LayoutManager;
import com.android.mms.util.DownloadManager;
import com.android.mms.util.PduLoaderManager;
import com.android.mms.util.RateController;
import com.android.mms.util.ThumbnailManager;
import com.crittercism.app.CritterCallback;
import com.crittercism.app.CritterUserData;
import com.crittercism.app.CritterUserDataRequest;
import com.crittercism.app.Crittercism;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.app.wizards.StartWizardsLibActivity;
import de.sydevia.mobile.android.smslib.model.AbstractCapabilitesInfo;
import de.sydevia.mobile.android.smslib.provider.blacklist.BlacklistProvider;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.provider.registration.RegistrationProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SMSProvider;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;
import de.sydevia.mobile.android.smslib.services.BackgroundActivityService;
import de.sydevia.mobile.android.smslib.services.BaseServiceError;
import de.sydevia.mobile.android.smslib.services.BaseServiceErrorTranslator;
import de.sydevia.mobile.android.smslib.services.ConnectionChangeReceiver;
import de.sydevia.mobile.android.smslib.services.IServiceAction;
import de.sydevia.mobile.android.smslib.services.IServiceResponseListener2;
import de.sydevia.mobile.android.smslib.services.SMSNotificationReceiver;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;
import de.sydevia.mobile.android.smslib.services.ServiceImplRouter;
import de.sydevia.mobile.android.smslib.services.blacklist.BlacklistService;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageService;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageServiceHelper;
import de.sydevia.mobile.android.smslib.services.freemessage.FreemessageServiceResponse;
import de.sydevia.mobile.android.smslib.services.group.GroupService;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService2;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationService;
import de.sydevia.mobile.android.smslib.services.sms.SMSSendService;
import de.sydevia.mobile.android.smslib.services.sms.SMSSendService2;
import de.sydevia.mobile.android.smslib.services.statistic.StatisticService;
import de.sydevia.mobile.android.smslib.services.update.ApplicationUpdateService;
import de.sydevia.mobile.android.smslib.statistics.StatisticsApi;
import de.sydevia.mobile.android.smslib.statistics.StatisticsServiceApi;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;
import de.sydevia.mobile.android.smslib.util.Data;
import de.sydevia.mobile.android.smslib.util.DebugAppConstantsWrapper;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;
import de.sydevia.mobile.android.smslib.util.SilentErrorReport;
import de.sydevia.mobile.android.smslib.util.Utils;
import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Level;

/**
 * Abstract: a concrete app must supply the constants creator, capabilities, statistics API and
 * both routers. Hooks called from this constructor run before the subclass's own field
 * initializers and before the base Context is attached, so they must not rely on either.
 */
public abstract class SmsLibApplication extends Application implements ISystemContext {

	//
	// Constants
	//

	// Constants: Log
	private static final String TAG = "SmsLibApplication";
	
	/**
	 * Assigned only in onCreate, so it stays null while the constructor and any earlier code run.
	 */
	public static @Deprecated ISystemContext context;
	/**
	 * Set at the start of the constructor, so getInstance works even before onCreate, though
	 * Context methods are not yet usable then.
	 */
	private static SmsLibApplication instance;
	
	public static SmsLibApplication getInstance() {
		return instance;
	}
	
	/**
	 * Order matters: the singleton is published first, and the creator is injected before
	 * initConstants and createCapabilitiesInfo so any ApplicationConstants lookup they make sees
	 * the subclass's values.
	 */
	public SmsLibApplication() {
		instance = this;
		data = Data.getInstance();
		setupDefaultLogging();
		ApplicationConstants.inject(getApplicationConstantsCreator());
		initConstants();
		capabilitiesInfo = createCapabilitiesInfo();
	}
	
	/**
	 * Final and assigned once in the constructor; getCapabilities returns the same object for the
	 * life of the process.
	 */
	private final AbstractCapabilitesInfo capabilitiesInfo;
	protected abstract AbstractCapabilitesInfo createCapabilitiesInfo();
	public final AbstractCapabilitesInfo getCapabilities() {
		return capabilitiesInfo;
	}
	
	//
	// Members
	//
	
	private Data data;
	private boolean needsUpdate;
	/**
	 * Created in onCreate; getStatisticsApi and createShakeGestureApi hand out null before then.
	 */
	private StatisticsServiceApi mStatisticsApi;
	private TelephonyManager mTelephonyManager;
	
	/**
	 * Each call builds a new sender; nothing is cached.
	 */
	public ISmsMessageSender getSmsMessageSender() {
		return new StandartSmsMessageSender();
	}

	public String getSmsMessageSentBroadcast() {
		return ApplicationConstants.getInstance().getIntentAction("BROADCAST_SMS_MESSAGE_SENT");
	}
	
	/**
	 * Created on first use and cached; the first call must come after the base context is
	 * attached, that is, not from the constructor.
	 */
	public TelephonyManager getTelephonyManager() {
		if(mTelephonyManager == null) {
			mTelephonyManager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		}
		return mTelephonyManager;
	}
	
	//
	// Android system methods
	//
	
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The manager is created in onCreate, so this relies on the system delivering low-memory
        // calls only after onCreate.
        mPduLoaderManager.onLowMemory();
    }
    
    private PduLoaderManager mPduLoaderManager;
    private ThumbnailManager mThumbnailManager;

    /**
     * Null until onCreate has run.
     */
    public PduLoaderManager getPduLoaderManager() {
        return mPduLoaderManager;
    }
    
    /**
     * Built on the first call and reused afterwards.
     */
    public ThumbnailManager getThumbnailManager() {
    	if(mThumbnailManager == null) {
    		mThumbnailManager = new ThumbnailManager(this);
    	}
    	return mThumbnailManager;
    }
	
	/**
	 * The BaseServiceError instance is not kept; creating it forces that class to be loaded and
	 * initialized at this point. The static initConstants calls run in a fixed sequence, and
	 * onInitConstants runs last so a subclass can add to or override what the library set up.
	 */
	private void initConstants() {
    	ServiceErrorFactory.registerErrorTranslator(new BaseServiceErrorTranslator());
    	new BaseServiceError();
    	
		GCMLibIntentService.initConstants();
		AbstractService.initConstants();
		StatisticService.initConstants();
		BackgroundActivityService.initConstants();
		NumberVerificationService.initConstants();
		NumberVerificationService2.initConstants();
		BlacklistService.initConstants();
		FreeMessageService.initConstants();
		GroupService.initConstants();
		RegistrationService.initConstants();
		SMSSendService.initConstants();
		SMSSendService2.initConstants();
		BlacklistProvider.initConstants();
		FreeMessageProvider.initConstants();
		RegistrationProvider.initConstants();
		SMSProvider.initConstants();
		StartWizardsLibActivity.initConstants();
		NewMessageLibActivity.initConstants();
		ContactSelectionLibActivity.initConstants();
		SettingsLibActivity.initConstants();
		ApplicationUpdateService.initConstants();
		
		onInitConstants();
    }
	
	/**
	 * Empty by default; called once from the constructor, after all library components have been
	 * initialized.
	 */
	protected void onInitConstants() {
		
	}
	
	/**
	 * Called once from the constructor; the returned creator is injected into ApplicationConstants
	 * before anything else reads it.
	 */
	protected abstract ApplicationConstants.ApplicationConstantsCreator getApplicationConstantsCreator();
	
	
    /**
     * Loading AsyncTask on the main thread ties its static handler to the main looper before any
     * background thread can touch the class first.
     */
    @Override
    public void onCreate() {

		// preload the AsyncTask class on the main thread
		try { Class.forName("android.os.AsyncTask"); } catch(ClassNotFoundException e) {
		}

        super.onCreate();

        // The MMS helpers are initialized before anything later in onCreate or any component can
        // use them.
        DownloadManager.init(this);
        LayoutManager.init(this);
        RateController.init(this);
        
        // Mode 0 is MODE_PRIVATE; this private "preferences" file backs settings for every later
        // read in this class.
        settings = getSharedPreferences("preferences", 0);
        // The listener is kept in a field because SharedPreferences holds change listeners only
        // weakly; without the reference it could be collected and stop enforcing the off state.
        settings.registerOnSharedPreferenceChangeListener(freemessageModeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// Turning the flag off with commit fires this listener again with false, which
				// falls through, so the write does not loop.
				if("freemessage_mode".equals(key)) {
					if(sharedPreferences.getBoolean(key, false)) {
						Log.w(TAG, "Someone turned on FREE_MESSAGE, will turn it off");
						sharedPreferences.edit().putBoolean("freemessage_mode", false).commit();
					}
				}
			}
		});
        if(settings.getBoolean("freemessage_mode", false)) {
            // If free-message mode was on at startup, force_unregister_freemessage is recorded
            // first, so the earlier on state is not lost when the next line clears it.
            settings.edit().putBoolean("force_unregister_freemessage", true).commit();
        }
        // Written unconditionally; the listener sees false and does nothing.
        settings.edit().putBoolean("freemessage_mode", false).commit();
        Log.d(TAG, "Disable freemessage");
        
        // Passes the build's debug flag into ApplicationConstants before the crash-reporting check
        // reads that flag.
        ApplicationConstants.getInstance().isModeDebug(ApplicationConstants.getInstance().getBuildConfigDebug());
        mPduLoaderManager = new PduLoaderManager(getApplicationContext());
        
		// Crash reporting starts only when canInitCrashReporting allows it (by default only in
		// non-debug builds) and an app id is configured.
		if(canInitCrashReporting()) {
			String crittercismAppId = ApplicationConstants.getInstance().getCrittercismAppId();
			if(crittercismAppId != null) {
				initCrittercism(crittercismAppId);
			}
		}
		
		context = this;

		// Runs after super.onCreate, so resources are available for the message array.
		initializeDataObject();
		
		mStatisticsApi = createStatisticsServiceApi();
		
		CredentialLocker.loadCredentials(this);
		
		// The base implementation returns false, so the contact update is started only by
		// subclasses that override canCheckContactRegistrations.
		if(canCheckContactRegistrations()) {
			startService(new Intent(BackgroundActivityService.ACTION_UPDATE_CONTACTS));
		}
		
		// Enables or disables the SMS notification receiver to match notifyNewSms, which counts as
		// on when the key is absent.
		checkIncomingSmsReceiverState();
    }
    
	protected abstract StatisticsServiceApi createStatisticsServiceApi();
    
	/**
	 * True for release builds and false for debug builds; subclasses may override.
	 */
	protected boolean canInitCrashReporting() {
		return !ApplicationConstants.getInstance().getBuildConfigDebug();
	}
	
    /**
     * Initializes Crittercism, fetches the opt-out status once if none is stored, mirrors later
     * preference changes into Crittercism and wraps the default uncaught-exception handler.
     */
    private void initCrittercism(String crittercismAppId) {
		Crittercism.initialize(getApplicationContext(), crittercismAppId);
		// The callback stores the server's opt-out value; that write fires the listener below,
		// which passes the value on to Crittercism.
		if(!settings.contains("crittercismOptOut")) {
			// initialize current OptOut status
			CritterUserDataRequest request = new CritterUserDataRequest(new CritterCallback() {
				@Override
				public void onCritterDataReceived(CritterUserData data) {
					settings.edit().putBoolean("crittercismOptOut", data.isOptedOut()).commit();
				}
			});
			request.requestOptOutStatus().makeRequest();
		}
		// Also kept in a field so the weakly held listener stays registered.
		settings.registerOnSharedPreferenceChangeListener(crittercismOptOutListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if("crittercismOptOut".equals(key)) {
					Crittercism.setOptOutStatus(sharedPreferences.getBoolean("crittercismOptOut", false));
				}
			}
		});
		// Captures whatever default handler is present after initialization; when there is none,
		// no wrapper is installed and crashes follow the platform default.
		final Thread.UncaughtExceptionHandler critterHandler = Thread.getDefaultUncaughtExceptionHandler();
		if(critterHandler != null) {
			// The wrapper returns at once after starting three threads: one shows the toast, one
			// times about three seconds, and one then hands the original thread and throwable to
			// the captured handler.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(final Thread thread, final Throwable ex) {
					final boolean optOut = settings.getBoolean("crittercismOptOut", false);
					// The toast text follows the stored opt-out choice and defaults to the
					// reporting text when the key is missing.
					final int text;
					if(optOut) {
						text = R.string.crash_toast_text_report_optout;
					} else {
						text = R.string.crash_toast_text;
					}
					
					// Counted down once by the timer thread; the delegating thread waits on it so
					// the toast has time to show before the crash handler runs.
					final CountDownLatch latch = new CountDownLatch(1);
					new Thread() {
						@Override
						public void run() {
							// Toast needs a thread with a Looper; loop() never returns, so this
							// thread lives until the process ends.
							Looper.prepare();
							Toast.makeText(SmsLibApplication.this.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
							Looper.loop();
						}
					}.start();
					
					new Thread() {
						@Override
						public void run() {
							// Sleeps in one-second steps until at least 3000 ms have passed; an
							// interrupt does not end the wait early because the elapsed time is
							// recomputed each pass. Example: wakes at about 1001, 2002 and 3003
							// ms, then exits.
							long beforeWaitInMillis = System.currentTimeMillis();
							long elapsedTimeInMillis = 0;
							while(elapsedTimeInMillis < 3000) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									Log.d(TAG, "Interrupted while waiting for Toast to end.", e);
								}
								elapsedTimeInMillis = System.currentTimeMillis() - beforeWaitInMillis;
							}
							latch.countDown();
						}
					}.start();
					
					new Thread() {
						@Override
						public void run() {
							try {
								latch.await();
							} catch (InterruptedException e) {
							}
							// Runs even if the wait was interrupted, so the captured handler is
							// always reached.
							critterHandler.uncaughtException(thread, ex);
						}
					}.start();
				}
			});
		}
    }
	
	/**
	 * Package-private and null until onCreate assigns it, so the methods that read it must not run
	 * earlier.
	 */
	SharedPreferences settings;
	private SharedPreferences.OnSharedPreferenceChangeListener freemessageModeListener;
	private SharedPreferences.OnSharedPreferenceChangeListener crittercismOptOutListener;
	
	/**
	 * Logcat only, at ERROR level. It is used in the constructor and again when leaving test mode.
	 */
	private void setupDefaultLogging() {
		LogConfigurator logConfigurator = new LogConfigurator();
		logConfigurator.setUseFileAppender(false);
		logConfigurator.setUseLogCatAppender(true);
		
		logConfigurator.setRootLevel(Level.ERROR);
		logConfigurator.configure();
	}
	
	protected void checkIncomingSmsReceiverState() {
		// Defaults to true, so new installs get the SMS notification receiver enabled.
		if(settings.getBoolean("notifyNewSms", true)) {
			SMSNotificationReceiver.enable(this);
		} else {
			SMSNotificationReceiver.disable(this);
		}
	}
    
	protected boolean canCheckContactRegistrations() {
		// Always false here; subclasses override to enable the contact update in onCreate.
		boolean canCheck = false;
		Log.d(TAG, "canCheckContactRegistrations=" + canCheck);
		return canCheck;
	}
	
    /**
     * Does the work on a new HandlerThread; the optional latch is counted down and the thread quit
     * in the finally block, so a caller can await the latch. A restart kills the process before
     * that point.
     */
    public void loadDebugProperties(final CountDownLatch latch) {
		final HandlerThread hThread = new HandlerThread("Debugging");
		hThread.start();
		Handler handler = new Handler(hThread.getLooper());
		
    	// Assigned on the calling thread before posting, so the runnable and applyDebugProperties
    	// see it.
    	debugPrefs = PreferencesHelper.get(this, "preferences_debug");
    	handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Cleared first so values from an earlier load do not survive when the file is now
				// missing or rejected.
				ApplicationConstants.DEBUG_PROPERTIES.clear();
				long now = System.currentTimeMillis();
				SharedPreferences.Editor debugPrefsEdit = debugPrefs.edit();
				try {
				    InputStream is = null;
				    try {
				    	String extState = Environment.getExternalStorageState();
				    	// Storage that is neither mounted nor read-only is treated exactly like a
				    	// missing file.
				    	if(!Environment.MEDIA_MOUNTED.equals(extState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState)) {
				    		throw new FileNotFoundException();
				    	}
				    	
				    	String debugFilename = ApplicationConstants.getInstance().getDebugFilename();
				    	String debugFileSecret = ApplicationConstants.getInstance().getDebugFileSecret();
				    	
				    	File debugFile = new File(Environment.getExternalStorageDirectory(), debugFilename);
				        is = new BufferedInputStream(new FileInputStream(debugFile), 4096);
				        
				        Properties prop = new Properties();
				        prop.load(is);
				        
				        // The file takes effect only when its "secret" property equals the
				        // configured secret; a missing property counts as a mismatch.
				        if(debugFileSecret.equals(prop.getProperty("secret"))) {
				        	Log.i(TAG, "loaded debug.properties");
			                debugPrefsEdit.putLong("appTestmodeAt", now).commit();
			                // A nonzero appLivemodeAt means the app was in live mode, so entering
			                // test mode restarts the process; otherwise the properties are applied
			                // in this run.
			                if(debugPrefs.getLong("appLivemodeAt", 0) != 0) {
			                    debugPrefsEdit.putBoolean("appRestarted", true).commit();
			                    debugPrefsEdit.putLong("appLivemodeAt", 0).commit();
				            	restartApp(debugPrefsEdit);
				            } else {
				            	ApplicationConstants.DEBUG_PROPERTIES.clear();
				            	ApplicationConstants.DEBUG_PROPERTIES.putAll(prop);
				            	for(Map.Entry<Object, Object> entry : ApplicationConstants.DEBUG_PROPERTIES.entrySet()) {
				            		Log.i(TAG, "   " + entry.getKey() + " = " + entry.getValue());
				            	}
				            	applyDebugProperties();
				            }
				        } else if(debugPrefs.getLong("appTestmodeAt", 0) != 0) {
			                    // A wrong secret after test mode counts as leaving it: live mode
			                    // is recorded, test mode cleared and the process restarted.
			                    debugPrefsEdit.putBoolean("appRestarted", true).commit();
		                    debugPrefsEdit.putLong("appLivemodeAt", System.currentTimeMillis()).commit();
		                    debugPrefsEdit.putLong("appTestmodeAt", 0).commit();
		                    restartApp(debugPrefsEdit);
		                    return;
				        }
				        // Both matched and unmatched files end here, skipping the no-file branch;
				        // the finally blocks still close the stream and release the latch.
				        return;
				    } catch (FileNotFoundException e) {
				    	// there is no such file
				    } catch (IOException e) {
				        // Read errors only log and leave the debug preferences unchanged.
				        Log.w(TAG, e.getMessage());
				        return;
				    } finally {
						try {
							if(is != null) {
							    is.close();
							}
						} catch (IOException e) {
							// should never occur
						}
					}
				    // no property-file found
			        if(debugPrefs.contains("appTestmodeAt")) {
			        	// No usable file while still in test mode: live mode is recorded, default
			        	// logging restored and one restart made so the lower level applies.
			        	debugPrefsEdit.remove("appTestmodeAt");
		            	debugPrefsEdit.putLong("appLivemodeAt", System.currentTimeMillis());
		            	setupDefaultLogging();
		            	boolean restart = false;
		            	// appRestarted guards against a restart loop; after the restart
		            	// appTestmodeAt is gone, so the next load takes the clear branch instead.
		            	if(!debugPrefs.getBoolean("appRestarted", false)) {
		            		// restart the application to ensure the new logging-level gets applied
		            		debugPrefsEdit.putBoolean("appRestarted", true);
		            		restart = true;
		            	}
		            	debugPrefsEdit.commit();
		            	
		            	if(restart) {
				        	restartApp(debugPrefsEdit);
				        }
			        } else {
			            // Never in test mode: every debug preference is wiped.
			            debugPrefsEdit.clear().commit();
			        }
				} finally {
					// Reached on every return path that doesn't kill the process, so a waiting
					// caller is always released.
					if(latch != null) {
						latch.countDown();
					}
					// The thread serves this single job and ends once it finishes.
					hThread.quit();
				}
			}
		});
	}

	/**
     * This should be called from OUTSIDE the UI-Thread!
     */
    private void applyDebugProperties() {
        // Toasts work here because the calling HandlerThread has a Looper.
        Toast.makeText(getApplicationContext(), "Applying debug settings.", Toast.LENGTH_SHORT).show();
        // A backend of "test" selects the pre-live services; any other value selects live.
        if(ApplicationConstants.isDebug("backend")) {
            String backend = ApplicationConstants.DEBUG_PROPERTIES.getProperty("backend");
            if("test".equals(backend)) {
                ApplicationConstants.getInstance().setServiceUseLive(false);
                Toast.makeText(getApplicationContext(), "Using PreLive-Services.", Toast.LENGTH_SHORT).show();
            } else {
            	ApplicationConstants.getInstance().setServiceUseLive(true);
            	Toast.makeText(getApplicationContext(), "Using Live-Services.", Toast.LENGTH_SHORT).show();
            }
        }
        String logLvl = ApplicationConstants.DEBUG_PROPERTIES.getProperty("logging-level");
        String logFile = ApplicationConstants.DEBUG_PROPERTIES.getProperty("logging-file");
        // Logging is reconfigured only when a level is given; log4j's Level.toLevel maps an
        // unknown name to DEBUG.
        if(logLvl != null) {
	        Level actualLoglevel = Level.toLevel(logLvl);
            LogConfigurator logConf = new LogConfigurator();
            logConf.setInternalDebugging(true);
	        logConf.setResetConfiguration(true);
	        logConf.setRootLevel(actualLoglevel);
	        logConf.setUseLogCatAppender(true);
	        logConf.setImmediateFlush(true);
	        if(logFile != null) {
	            // The file path is relative to external storage. A failed create is ignored, and
	            // the scan broadcast asks the media scanner to index the file.
	            File actuallLogFile = new File(Environment.getExternalStorageDirectory(), logFile);
                if(!actuallLogFile.isFile()) {
                    try {
                        actuallLogFile.createNewFile();
                    } catch (IOException e) {
                        // ignore, we've done everything we can
                    }
                }
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(actuallLogFile)));
                logConf.setFileName(actuallLogFile.getAbsolutePath());
                // 10485760 bytes is 10 × 1024 × 1024, a 10 MiB maximum file size.
                logConf.setMaxFileSize(10485760L);
                logConf.setFilePattern("%-5.5p\t%d\t%-35.35c\t%m%n");
	        } else {
	            logConf.setUseFileAppender(false);
	        }
	        logConf.configure();
            Toast.makeText(getApplicationContext(), "Logging level " + actualLoglevel + " enabled.", Toast.LENGTH_SHORT).show();
        }
        // Only the exact value "true" enables monitoring; the flag is stored in the debug
        // preferences.
        if(ApplicationConstants.isDebug("enable-service-monitoring", "true")) {
            debugPrefs.edit().putBoolean("enable-service-monitoring", true).commit();
            Toast.makeText(getApplicationContext(), "Service monitoring enabled.", Toast.LENGTH_SHORT).show();
        }
        if(ApplicationConstants.isDebug("force-restart", "true")) {
            long restartetAt = debugPrefs.getLong("appRestartedAt", 0);
            // Restarts only if the last restart was at least 30 s ago; restartApp writes
            // appRestartedAt, so a restart at t followed by a load at t+20s skips it and prevents
            // a loop.
            if(restartetAt <= (System.currentTimeMillis() - 30000L)) {
                restartApp(debugPrefs.edit());
            }
        } else {
            // Without force-restart the timestamp is dropped, so a later enable restarts
            // immediately.
            debugPrefs.edit().remove("appRestartedAt").commit();
        }
        if(ApplicationConstants.isDebug("reset-gcm", "true")) {
            // Wipes the whole "com.google.android.gcm" preference file.
            PreferencesHelper.get(this, "com.google.android.gcm").edit().clear().commit();
            Log.i(TAG, "Cleared GCM registration info.");
            Toast.makeText(getApplicationContext(), "Cleared GCM registration info.", Toast.LENGTH_SHORT).show();
        }
        if(ApplicationConstants.isDebug("forceupdate-interval") || ApplicationConstants.isDebug("forceupdate-url")) {
        	DebugAppConstantsWrapper debugAppConstantsWrapper = new DebugAppConstantsWrapper(ApplicationConstants.getInstance());
        	String strFuInt = ApplicationConstants.DEBUG_PROPERTIES.getProperty("forceupdate-interval");
        	if(strFuInt != null) {
        		try {
                    // Minutes become milliseconds: "5" gives 5 × 1000 × 60 = 300000. A non-numeric
                    // value is skipped silently and the URL is still handled.
                    debugAppConstantsWrapper.setAppUpdateCheckInterval(Integer.parseInt(strFuInt) * 1000 * 60);
                    Toast.makeText(getApplicationContext(), "Will check ForceUpdate every " + strFuInt + "min .", Toast.LENGTH_SHORT).show();
        		} catch(NumberFormatException e) {
                    // ignore this
                }
        	}
        	String fuUrl = ApplicationConstants.DEBUG_PROPERTIES.getProperty("forceupdate-url");
        	if(fuUrl != null) {
        		debugAppConstantsWrapper.setAppUpdateUrl(fuUrl);
        		Toast.makeText(getApplicationContext(), "Will check ForceUpdate from " + fuUrl + " .", Toast.LENGTH_SHORT).show();
        	}
        	// The wrapper replaces the injected constants, and removing appUpdateNextChecked keeps
        	// an old schedule from delaying the next update check.
        	ApplicationConstants.inject(debugAppConstantsWrapper);
        	PreferencesHelper.get(this, "update").edit().remove("appUpdateNextChecked").commit();
        }
    }
    
	private SharedPreferences debugPrefs;

	/**
	 * The editor belongs to whichever preferences the caller passes, so appRestartedAt lands
	 * there. An alarm relaunches this package's launcher activity about one second later, and the
	 * process is then killed, so nothing after this call runs.
	 */
	private void restartApp(SharedPreferences.Editor settings) {
		Log.d(TAG, "about to restart app");
		Toast.makeText(getApplicationContext(), "Restarting ...", Toast.LENGTH_SHORT).show();
		// schedule the launcher activity, then kill the current process
		settings.putLong("appRestartedAt", System.currentTimeMillis()).commit();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                           
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
        
        android.os.Process.killProcess(android.os.Process.myPid());
	}

    /**
     * Initialized the shared/global data-Object of this App. This object is used
     * to share any data between Activities
     */
    public final void initializeDataObject() {
        Log.e(TAG, "initializeDataObject");
        if (data != null) {
            // Fills the shared Data object's predefined messages from the sprueche array resource.
            data.predefinedMessages = getResources().getStringArray(R.array.sprueche);
        }
    }
    
    /**
     * Stores whether we need an update.
     * @param isNeedUpdate
     */
    public final void setNeedsUpdate(boolean isNeedUpdate) {
        this.needsUpdate = isNeedUpdate;
    }
    
    /**
     * Get the information that we need to update.
     * @return if we should get a new version.
     */
    public final boolean getNeedsUpdate() {
        return this.needsUpdate;
    }

	@Override
	public final SharedPreferences getSharedPreferences() {
		// Looked up through PreferencesHelper on each call rather than cached.
		return PreferencesHelper.getDefault(this);
	}

	@Override
	public final StatisticsApi getStatisticsApi() {
		return mStatisticsApi;
	}

	@Override
	public final ShakeGestureApi createShakeGestureApi(IMessageAccess aMessageAccess) {
		final SharedPreferences preferences = getSharedPreferences();
		final StatisticsApi statisticsApi = getStatisticsApi();
		return new ShakeGestureApiImpl(preferences, aMessageAccess, statisticsApi);
	}
	
	public abstract ServiceImplRouter getServiceImplRouter();
	public abstract ActivityImplRouter getActivityImplRouter();
	
	// --------------------------------------------
	//
	// Crash Reporting
	//
	// --------------------------------------------
	
	public void sendSilentReport(final AbstractServiceResponse<? extends IServiceAction> response) {
		// Skips the errors that only mean there is no network and reports just responses that
		// carry an exception; origin is the response class name, a newline, then the action.
		if(ApplicationConstants.getInstance().getCrittercismAppId() != null) {
			if(!ServiceError.isOneOf(response.getErrorType(),
					BaseServiceError.NO_ACTIVE_NETWORK_CONNECTION,
					BaseServiceError.HOST_UNREACHABLE_NO_ACTIVE_NETWORK_CONNECTION,
					BaseServiceError.COULD_NOT_ESTABLISH_CONNECTION_NO_ACTIVE_NETWORK_CONNECTION,
					BaseServiceError.UNKOWN_HOST_NO_ACTIVE_NETWORK_CONNECTION)) {
				final Throwable exception = response.getException();
				Log.w(TAG, exception);
				if(exception != null) {
					final String actionsClassName = response.getClass().getName();
					final String origin = actionsClassName + "\n" + response.action.toString();
					SilentErrorReport silent = new SilentErrorReport(origin, exception);
					// Delegates to the Throwable overload, so the opt-out check applies here too.
					sendSilentReport(silent);
				}
			}
		}
	}
	
	/**
	 * Returns true only when the report was handed off; with no app id it returns false and shows
	 * no toast, and when opted out it shows the opt-out toast.
	 */
	public boolean sendReport(Throwable exception, String... extraInfo) {
		boolean z = false;
		if(ApplicationConstants.getInstance().getCrittercismAppId() != null) {
			if(sendSilentReport(exception, extraInfo)) {
				Toast.makeText(getInstance(), R.string.crash_toast_text, Toast.LENGTH_LONG).show();
				z = true;
			} else {
				Toast.makeText(getInstance(), R.string.crash_toast_text_report_optout, Toast.LENGTH_LONG).show();
			}
		}
		return z;
	}
	
	public boolean sendSilentReport(Throwable exception, String... extraInfo) {
		boolean z = false;
		if(ApplicationConstants.getInstance().getCrittercismAppId() != null) {
			// A missing opt-out key counts as consent.
			if(!settings.getBoolean("crittercismOptOut", false)) {
				final SilentErrorReport report;
				// An existing SilentErrorReport is reused, so the extra info is added to that same
				// object.
				if(exception instanceof SilentErrorReport) {
					report = (SilentErrorReport) exception;
				} else {
					report = new SilentErrorReport(exception);
				}
				if(extraInfo.length > 0) {
					for(int i=0; i< extraInfo.length; i++) {
						report.addExtraInfo(extraInfo[i]);
					}
				}
				// report from a separate thread
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						Crittercism.logHandledException(report);
					}
				});
				// Logging runs on its own thread, so true means the hand-off started, not that
				// delivery succeeded.
				t.start();
				
				z = true;
			}
		}
		return z;
	}
	
	public void leaveBreadcrumb(LibActivity activity, Breadcrumb... type) {
		// A single type gives, for example, "START FooActivity [intent uri]", with the URI only
		// for START; several give ">>> FooActivity A-B-C". Any exception while building or sending
		// is logged and swallowed.
		if(ApplicationConstants.getInstance().getCrittercismAppId() != null && type != null) {
			try {
				StringBuilder crumb = new StringBuilder(128);
				if(type.length == 1) {
					crumb.append(type[0].toString());
					crumb.append(" ");
					crumb.append(activity.getClass().getSimpleName());
					if(type[0] == Breadcrumb.START) {
						crumb.append(" [");
						crumb.append(activity.getIntent().toUri(Intent.URI_INTENT_SCHEME));
						crumb.append("]");
					}
				} else {
					crumb.append(">>> ");
					crumb.append(activity.getClass().getSimpleName());
					crumb.append(" ");
					for(int i=0; i < type.length; i++) {
						crumb.append(type[i].toString());
						if(i < type.length -1) {
							crumb.append("-");
						}
					}
				}
				Log.d(TAG, crumb.toString());
				Crittercism.leaveBreadcrumb(crumb.toString());
			} catch(Exception e) {
				//Don't crash beacuse of Crash Reporting ;)
				Log.w(TAG, e);
			}
		}
		
	}

    // Counts the send request and enables the connectivity receiver, which sends the outbox once a network is available.
    public void sendMessagesWhenOnline() {
        // Increments the request counter and enables the manifest-declared connectivity receiver.
        int count = settings.getInt("outboxMessageSendRequestCount", 0);
        settings.edit().putInt("outboxMessageSendRequestCount", count+1).commit();
        Utils.enableManifestReceiver(this, ConnectionChangeReceiver.class);
    }
	
	@Override
	public ComponentName startService(Intent service) {
		// When the router requires an explicit start and the intent cannot be made explicit, the
		// method only logs with a stack trace and still starts the service.
		if(ServiceImplRouter.shouldBeExplicitServiceStart(service)) {
			if(!onMakeServiceStartExplicit(service)) {
				Log.w(TAG, "Service start isn't explicit! " + service.toString(), new IllegalStateException());
			}
		}
		
		return super.startService(service);
	}
	
	protected boolean onMakeServiceStartExplicit(Intent service) {
		return ServiceImplRouter.makeServiceStartExplicit(this, service);
	}

	/**
	 * Exceptional responses become silent reports, with any failure swallowed; other responses are
	 * cast to FreemessageServiceResponse, and only a successful FETCH_NEW_MESSAGES is acted on.
	 */
	private class FreemessageServiceResponseListener implements IServiceResponseListener2 {

		@Override
		public void handleResponse(AbstractServiceResponse<?> response) {
			if(response.isExceptional()) {
				// send exceptional response
				try {
					sendSilentReport(response);
				} catch(Exception e) {
				}
			} else {
				FreemessageServiceResponse resp = (FreemessageServiceResponse) response;
				switch(resp.action) {
					case FETCH_NEW_MESSAGES:
					    if(resp.isSuccess()) {
					    	try {
					            FreeMessageServiceHelper.fetchNewMessages(SmsLibApplication.this, resp);
					        } catch(NullPointerException e) {
					            // A NullPointerException while fetching is logged as an empty
					            // response body.
					            android.util.Log.w(TAG, "It seems the ServiceConstants answered with an empty body");
					        }
					    }
					    break;
				}
			}
		}
		
	}
	
	/**
	 * One shared instance, so add and remove on the service refer to the same listener.
	 */
	private FreemessageServiceResponseListener serviceResonseListener = new FreemessageServiceResponseListener();
	
	public class FreemessageServiceConnection implements ServiceConnection {
		private boolean isConnected = false;
		private FreeMessageService service;

		public boolean isConnected() {
			return isConnected;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service.removeIServiceResponseListener(serviceResonseListener);
			service = null;
			isConnected = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			// The cast through LocalBinder works only when the bound service runs in this process.
			service = (FreeMessageService) ((AbstractService.LocalBinder) serviceBinder).getService();
			// The listener is registered on connect and removed on disconnect, so responses arrive
			// only while bound.
			service.addIServiceResponseListener(serviceResonseListener);
			isConnected = true;
		}
	};
	
	private FreemessageServiceConnection freemessageServiceConnection;

}
