/*
 * Runs an end-to-end check of the backend on a background thread. After a START intent it repeats
 * a round: send a freemessage from the owner's number to itself, fetch and confirm a message, then
 * blacklist a number and remove the blacklist entries. Each round ends with a wait of about 16 to
 * 17.5 minutes. The volatile isRunning flag is set by onStartCommand and read by the thread
 * between steps and every second while waiting, so a STOP lets the current step finish. Each
 * failed call goes to the error reporter as a MonitoringException carrying the success counters,
 * which are then reset.
 */
package de.sydevia.mobile.android.smslib.services.monitoring;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.app.ApplicationPermission;
import de.sydevia.mobile.android.smslib.app.C2DMLibReceiver;
import de.sydevia.mobile.android.smslib.model.BlacklistEntry;
import de.sydevia.mobile.android.smslib.model.DeliveryStateType;
import de.sydevia.mobile.android.smslib.model.FreeMessage;
import de.sydevia.mobile.android.smslib.model.Phone;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;
import de.sydevia.mobile.android.smslib.services.IServiceAction;
import de.sydevia.mobile.android.smslib.services.blacklist.ActionAddEntry;
import de.sydevia.mobile.android.smslib.services.blacklist.ActionFetchList;
import de.sydevia.mobile.android.smslib.services.blacklist.ActionRemoveEntry;
import de.sydevia.mobile.android.smslib.services.blacklist.BlacklistServiceResponse;
import de.sydevia.mobile.android.smslib.services.freemessage.ActionConfirmMessageRetrieval;
import de.sydevia.mobile.android.smslib.services.freemessage.ActionCreateMessage;
import de.sydevia.mobile.android.smslib.services.freemessage.ActionFetchNewMessages;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageServiceHelper;
import de.sydevia.mobile.android.smslib.services.freemessage.FreemessageServiceResponse;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

import java.util.Calendar;
import java.util.Random;

import org.acra.ErrorReporter;

/**
 * A utility and gui-less service for monitoring the backend services automatically using the application's
 * business logic. 
 * Failures are reported through the error reporter together with the last successful actions.
 */
public class MonitoringService extends AbstractService {
	private static final String TAG = "1u1 "+MonitoringService.class.getSimpleName();
	
	/**
	 * The stop notification is posted with a tag and this id, while the start notification uses
	 * the id alone, so the two occupy separate slots.
	 */
	public final static int NOTIFICATION_ID = 42;
	
	/**
	 * Null until initConstants runs; the constructor calls it, so onStartCommand can compare
	 * against both actions.
	 */
	public static String ACTION_START;
	public static String ACTION_STOP;
	
	/**
	 * Written by onStartCommand on the main thread and polled by the Monitoring thread; volatile
	 * makes a STOP visible to that thread.
	 */
	private volatile boolean isRunning = false;
	private Thread thread;
	/**
	 * Read from preferences on each START, defaulting to an empty string. It serves as sender,
	 * receiver and account for every backend call.
	 */
	private String owner;
	private NewMessagesReceiver receiver;
	private MonitoringReporter reporter;
	
	private static PowerManager.WakeLock sendingWakeLock=null;
    /**
     * Lazily creates a single partial wake lock shared by all instances. It is synchronized so
     * that concurrent first calls create only one lock.
     */
    private static synchronized PowerManager.WakeLock getLock(Context context) {
    	if (sendingWakeLock==null) {
	        PowerManager p=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
	        sendingWakeLock=p.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "1u1 "+MonitoringService.class.getSimpleName());
    	}
        return(sendingWakeLock);
    }
    
    public static void initConstants() {
    	// Prefixed with the application's intent action base, so each application using the
    	// library gets its own action strings.
    	ACTION_START = ApplicationConstants.getInstance().getIntentActionBase()+"MonitoringService.START";
    	ACTION_STOP = ApplicationConstants.getInstance().getIntentActionBase()+"MonitoringService.STOP";
    }
	
	public MonitoringService() {
    	initConstants();
    	reporter = new MonitoringReporter();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "monitoring bound");
		return super.onBind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand "+ (intent!=null ? intent.toString() : "no intent"));

        // A null intent comes from a system restart and is treated as a stop. Releasing a wake
        // lock that is not held throws, so that error is swallowed, and START_NOT_STICKY keeps the
        // system from restarting again.
        if (intent==null) {
        	isRunning = false;
        	try { getLock(this.getApplicationContext()).release(); } catch (Exception e) { }
        	return Service.START_NOT_STICKY;
        }
        
		String action=intent.getAction();
		if (ACTION_STOP.equals(action)) {
        	try { getLock(this.getApplicationContext()).release(); } catch (Exception e) { }
			Log.d(TAG, "stopping monitoring");
			// Only the flag is cleared; the thread sees it at its next check, as the toast says.
			isRunning = false;
			if (receiver!=null) {
				getApplicationContext().unregisterReceiver(receiver);
				// Nulled so that a later START registers a fresh receiver.
				receiver = null;
			}
			((NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Monitoring.class.toString(), NOTIFICATION_ID);
			// The report senders removed on START are not added back here.
			ErrorReporter.getInstance().removeReportSender(reporter);
			Toast.makeText(getApplicationContext(), "Stopped ServiceConstants Monitoring (last task will finish soon, no new tasks will be started)", Toast.LENGTH_LONG).show();
			return Service.START_REDELIVER_INTENT;
		} else if (ACTION_START.equals(action)) {
			// A repeated START while running returns early, so no second thread is started and the
			// lock is not acquired twice.
			if (isRunning) {
				return Service.START_REDELIVER_INTENT;
			}
        	getLock(this.getApplicationContext()).acquire();
        	
			// All other senders are removed so that reports during monitoring go only to the
			// reporter.
			ErrorReporter.getInstance().removeAllReportSenders();
			ErrorReporter.getInstance().addReportSender(reporter);
			
			isRunning = true;
			
			owner = PreferencesHelper.getDefault(getApplicationContext()).getString("ownerPhone", "");
			
			receiver = new NewMessagesReceiver(); 
			// The permission restricts which senders can deliver to this receiver.
			getApplicationContext().registerReceiver(
					receiver, receiver.filter, 
					ApplicationConstants.getInstance().getPermission(ApplicationPermission.BROADCAST), null);
			
			Log.d(TAG, "starting monitoring");
			showStopNotification("Start");
			
			thread = new Thread(new Monitoring(), "1u1 "+MonitoringService.class.getSimpleName());
			thread.start(); 
			Toast.makeText(getApplicationContext(), "Started ServiceConstants Monitoring", Toast.LENGTH_LONG).show();
			return Service.START_REDELIVER_INTENT;
		}
		
		// Actions other than START and STOP fall through to AbstractService.
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    protected void onHandleNewIntent(Intent intent) {
		Log.d(TAG, "onHandleNewIntent "+ (intent!=null ? intent.toString() : "no intent"));
    }
    
    public void showStartNotification(){
        // Tapping this notification sends START back to this service, and FLAG_AUTO_CANCEL removes
        // it on tap.
        Intent notificationIntent = new Intent(getApplicationContext(), MonitoringService.class);
        notificationIntent.setAction(ACTION_START);
        PendingIntent contentIntent = PendingIntent.getService(getApplicationContext(), 0, notificationIntent, 0);
        
        Notification n = new Notification(getApplicationInfo().icon, "ServiceConstants Monitoring:\nReady to roll", System.currentTimeMillis());
        n.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT; 
        n.setLatestEventInfo(getApplicationContext(), "ServiceConstants Monitoring", "Tap to start service monitoring", contentIntent);
        ((NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, n);
    }
    private void showStopNotification(String info) {
    	// Does nothing once stopped, so status updates after STOP cannot repost the notification
    	// that STOP cancelled with the same tag and id.
    	if (isRunning) {
    		Intent notificationIntent = new Intent(getApplicationContext(), MonitoringService.class);
            notificationIntent.setAction(ACTION_STOP);
            PendingIntent contentIntent = PendingIntent.getService(getApplicationContext(), 0, notificationIntent, 0);
        	
        	Notification notification = new Notification();
	        notification.icon = getApplicationInfo().icon;
	        notification.tickerText = "ServiceConstants Monitoring";
	        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
	        
	        notification.setLatestEventInfo(getApplicationContext(), "ServiceConstants Monitoring", info+" (tab to stop)", contentIntent);
	        NotificationManager notMan = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	        notMan.notify(Monitoring.class.toString(), NOTIFICATION_ID, notification);
    	}
    }
	
    private class Monitoring implements Runnable {
    	private MonitoringSucessResults results;
    	@Override
    	public void run() {
    		// One counter object lives for the whole thread; each report resets it, so it counts
    		// successes since the last report.
    		results = new MonitoringSucessResults();
    		
    		// repeats a monitoring round after each wait period; ends once monitoring is stopped
    		while (true) {
    			try {
	    			// The flag is checked again before each step so that a stop takes effect
	    			// between steps.
	    			if (isRunning) {
		    			doSendFreemessage(results);
		    			if (isRunning) {
		    				doFetchFreemessageAndConfirm(results);
		    				if (isRunning) {
		    					doBlockAndUnblockNumber(results);

		    					if (isRunning) {
			    					Random rand = new Random();
			    					// Ranges from 60 to 147 seconds. For example, nextInt values
			    					// of 30 and 10 give 100.
			    					int wait = 60 + rand.nextInt(60) + rand.nextInt(30) ; 
		    						showStopNotification("Waiting "+wait+"sec");
			    					// The total wait is 15 minutes plus the random part. With wait
			    					// = 100 the limit is 1000 seconds ahead, so after the first
			    					// second the countdown shows about 999sec, not 100sec.
			    					long limit = System.currentTimeMillis()+15*60*1000+wait*1000;
				    				while (System.currentTimeMillis()<limit) {
					    				try { Thread.sleep(1000); } catch (Exception e) { e=null; }
					    				showStopNotification("Waiting "+(limit-System.currentTimeMillis())/1000+"sec");
					    				// Ends the thread within about a second of STOP.
					    				if (!isRunning) return;
				    				}
				    				// Starts the next round without leaving the outer loop.
				    				continue;
		    					}
		    				}
		    			}
	    			} else if (ApplicationConstants.isDebug("enable-service-monitoring", "true")) {
	    				showStartNotification();
	    			}
	    			// Reached when a stop was seen between steps, or when not running at all.
	    			return;
    			} catch (Exception e) {
    				// Any exception leaving a step, including an interruption during a step's
    				// sleep, is reported. The loop then starts a new round at once, without the
    				// wait.
    				ErrorReporter.getInstance().handleSilentException(new MonitoringException(results, e));
    			}
    		}
    	}
    }
    
    private void doSendFreemessage(MonitoringSucessResults results)  throws InterruptedException {
		FreeMessage m = new FreeMessage();
		m.sender = owner;
		m.receiver = owner;
		m.body = "monitoring "+Calendar.getInstance().getTime().toString();
		// The message is stored locally before it is sent, and the local row is deleted after the
		// call.
		FreeMessageServiceHelper.createNewMessageLocally(this, m);
 
		ActionCreateMessage action = new ActionCreateMessage(this, m);
		try {
			FreemessageServiceResponse response = action.call();
  			showStopNotification("Sent Freemessage to "+owner);
			if (!response.isSuccess()) {
				ErrorReporter.getInstance().handleSilentException(new MonitoringException(results, response));
			} else {
				results.sentMessages++;
			}
			
			// The local copy is deleted whether or not the call succeeded. If the call throws, or
			// the response or its remembered message is null, the catch reports it and the row
			// stays.
			Uri delUri = ContentUris.withAppendedId(FreeMessageProvider.CONTENT_URI, response.getRememberedMessage().localId);
			getContentResolver().delete(delUri, null, null);
		} catch (Exception e) {
			ErrorReporter.getInstance().handleSilentException(new MonitoringException(results, e));
		}
		// Ten-second pause before the next step; an interruption propagates to run.
		Thread.sleep(10*1000);
	}
    
    private void doFetchFreemessageAndConfirm(MonitoringSucessResults results) throws InterruptedException {
		ActionFetchNewMessages fetchAction = new ActionFetchNewMessages(this, owner, 0, 1);
		FreemessageServiceResponse fetchResponse = null;
		try {
			fetchResponse = fetchAction.call();
  			showStopNotification("Fetched Freemessage");
			if (!fetchResponse.isSuccess()) {
				ErrorReporter.getInstance().handleSilentException(new MonitoringException(results, fetchResponse));
			} else {
				results.fetchedMessages++;
			}
		} catch (Exception e) {
			ErrorReporter.getInstance().handleSilentException(new MonitoringException(results, e));
		}
		Thread.sleep(2*1000);
		
		// Stays 0 if the fetch threw or returned null. In that case, or when reading the first
		// message fails, the confirm call below is still made with id 0.
		long id = 0;
		try {
			if (fetchResponse!=null) {
				id = fetchResponse.getFirstMessage().getID();
			} else {
				ErrorReporter.getInstance().handleSilentException(new MonitoringException(results, fetchResponse));
			}
		} catch (Exception e) {
			ErrorReporter.getInstance().handleSilentException(new MonitoringException(results, fetchResponse));
  			showStopNotification("Couldn't confirm fetched Freemessage");
		}
		
		ActionConfirmMessageRetrieval confirmAction = new ActionConfirmMessageRetrieval(this, owner, id, DeliveryStateType.RETRIEVED.name());
		try {
			FreemessageServiceResponse confirmResponse = confirmAction.call();
  			showStopNotification("Confirmed fetched Freemessage");
			if (!confirmResponse.isSuccess()) {
				ErrorReporter.getInstance().handleSilentException(new MonitoringException(results, confirmResponse));
			} else {
				results.confirmedMessages++;
			}
		} catch (Exception e) {
			ErrorReporter.getInstance().handleSilentException(new MonitoringException(results, e));
		}
		Thread.sleep(10*1000);
	}
    
    private void doBlockAndUnblockNumber(MonitoringSucessResults results) throws InterruptedException {
    	// If building a Phone throws, the array stays empty. Then nextInt(0) throws
    	// IllegalArgumentException, which run reports.
    	Phone[] numbers = new Phone[0];
    	try {
	    	numbers = new Phone[] { 
	    			new Phone("01701234567"), 
	    			new Phone("+491711234567"), 
	    			new Phone("017612345678"), 
	    	};
    	} catch (Exception e) {
    		e=null;
    	}
    	
		Random rand = new Random();
		// Picks one of the three numbers at random.
		String blacklistNum = numbers[rand.nextInt(numbers.length)].getNumber();
		 
		ActionAddEntry actionAdd = new ActionAddEntry(this, owner, new String[] { blacklistNum });
		try {
			BlacklistServiceResponse responseAdd = actionAdd.call();
  			showStopNotification("Blacklisted "+blacklistNum);
			if (!responseAdd.isSuccess()) {
				ErrorReporter.getInstance().handleSilentException(new MonitoringException(results, responseAdd));
			} else {
				results.blacklistedNumber++;
			}
		} catch (Exception e) {
			ErrorReporter.getInstance().handleSilentException(new MonitoringException(results, e));
		}
		
		try { Thread.sleep(3000); } catch (Exception e) { e=null; }

		ActionFetchList actionFetch = new ActionFetchList(this, owner);
		BlacklistServiceResponse responseFetch = null;
		try {
			responseFetch = actionFetch.call();
  			showStopNotification("Fetched blacklist");
			if (!responseFetch.isSuccess()) {
				ErrorReporter.getInstance().handleSilentException(new MonitoringException(results, responseFetch));
			} else {
				results.fetchedBlacklist++;
			}
		} catch (Exception e) {
			ErrorReporter.getInstance().handleSilentException(new MonitoringException(results, e));
		}
		
		try { Thread.sleep(1000); } catch (Exception e) { e=null; }

		if (responseFetch!=null) {
			// Every entry returned is removed, not only the number just added, with one call per
			// entry and a 2-second pause before each.
			for (BlacklistEntry b : responseFetch.getEntries()) {
				ActionRemoveEntry actionRemove = new ActionRemoveEntry(this, owner, b.getID());
				try { Thread.sleep(2000); } catch (Exception e) { e=null; }
				try {
					BlacklistServiceResponse responseRemove = actionRemove.call();
		  			showStopNotification("Removed "+b.phonenumber+" from Blacklist");
					if (!responseRemove.isSuccess()) {
						ErrorReporter.getInstance().handleSilentException(new MonitoringException(results, responseRemove));
					} else {
						results.unblacklistedNumber++;
					}
				} catch (Exception e) {
					ErrorReporter.getInstance().handleSilentException(new MonitoringException(results, e));
				}
			}
		}
		// The InterruptedException from this sleep is not caught here, unlike the pauses above.
		Thread.sleep(10*1000);
	}
    
    /**
     * Counts successful backend calls per step. The counts are printed into each failure report
     * and then zeroed.
     */
    private static class MonitoringSucessResults {
    	public long sentMessages = 0;
    	public long confirmedMessages = 0;
    	public long fetchedMessages = 0;
    	public long blacklistedNumber = 0;
    	public long fetchedBlacklist = 0;
    	public long unblacklistedNumber = 0;
    	
    	public void reset() {
    		sentMessages = 0;
    		confirmedMessages = 0;
    		fetchedMessages = 0;
    		blacklistedNumber = 0;
    		fetchedBlacklist = 0;
    		unblacklistedNumber = 0;
    	}
    	
    	@Override
    	public String toString() {
			// For example, after two sent messages the report lists 2 sent messages and 0 for the
			// other steps.
			return "\nLast successful actions:" +
					"\n-- sent messages: "+sentMessages +
					"\n-- confirmed messages: "+confirmedMessages +
					"\n-- fetched messages: "+fetchedMessages +
					"\n-- blacklisted numbers: "+blacklistedNumber +
					"\n-- fetched blacklist: "+fetchedBlacklist +
					"\n-- unblacklisted numbers: "+unblacklistedNumber +
					"\n";
    	}
    }
    
    /**
     * Every constructor builds its message from the counters before resetting them, so each report
     * shows the successes since the previous one.
     */
    public static class MonitoringException extends Exception {
		private static final long serialVersionUID = 1L;
		public MonitoringException(MonitoringSucessResults results, String string) {
			super(detailedMessage(results, null, null));
			results.reset();
		}
		public MonitoringException(MonitoringSucessResults results, Throwable throwable) {
			super(detailedMessage(results, null, null), throwable);
			results.reset();
		}
    	/**
    	 * When the response carries an exception, it becomes the cause so that its stack trace
    	 * appears in the report.
    	 */
    	public MonitoringException(MonitoringSucessResults results, AbstractServiceResponse<?> response) {
    		super(detailedMessage(results, response, null));
    		if (response!=null && response.isExceptional()) 
    			initCause(response.getException());
    		results.reset();
		}
    	public MonitoringException(MonitoringSucessResults results, IServiceAction action)  {
    		super(detailedMessage(results, null, action));
    		results.reset();
    	}
    	public MonitoringException(MonitoringSucessResults results)  {
    		super(detailedMessage(results, null, null));
    		results.reset();
    	}
    	/**
    	 * Absent parts print as <null>, for example "Response: <null> | Action: <null> |
    	 * ServiceError: <null>" after the counters.
    	 */
    	private static String detailedMessage(MonitoringSucessResults results, AbstractServiceResponse<?> response, IServiceAction action) {
			String resp = (response!=null ? response.toString() : "<null>"); 
			String act = (action!=null ? action.toString() : "<null>");
			String servErr = "<null>";
			if (response!=null) servErr = (response.getErrorType()!=null ? response.getErrorType().name() : "<null>");
			return results+"\nResponse: "+resp+" | Action: "+act+" | ServiceError: "+servErr;
    	}
    }
    
    /**
     * Takes the unfetched-message and new-message-state broadcasts at priority 100 and aborts
     * them. Ordered broadcasts then do not reach lower-priority receivers while monitoring runs.
     */
    private class NewMessagesReceiver extends BroadcastReceiver {
    	public final IntentFilter filter;
    	
    	public NewMessagesReceiver() {
    		filter = new IntentFilter(C2DMLibReceiver.ACTION_BROADCAST_C2DM_UNFETCHED_MESSAGES);
    		filter.addAction(C2DMLibReceiver.ACTION_BROADCAST_C2DM_NEW_MESSAGESTATES);
    		filter.setPriority(100);
    	}
    	
		@Override
		public void onReceive(Context context, Intent intent) {
    		abortBroadcast();
		}
    }
}
