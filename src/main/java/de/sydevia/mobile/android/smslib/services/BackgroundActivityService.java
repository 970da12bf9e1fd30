/*
 * Runs three background jobs one at a time on the IntentService worker thread, chosen by intent
 * action: checking which contact numbers are registered for free messaging, sending one free
 * message, and draining the free-message and SMS outboxes. Action and extra names are static
 * strings that initActions builds from AppConstants prefixes. Each job blocks the worker thread on
 * CountDownLatches. These are released by service-connection callbacks, by a listener on the bound
 * service, or by the SMS-sent receiver registered in onCreate. When offline, work is handed back
 * to the application through requestOutboxSend, and callers get replies through an optional
 * Messenger extra.
 */
package de.sydevia.mobile.android.smslib.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import app.sms.lib.common.base.DrawableIds;
import app.resources2.StringIds;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.sms.ui.AppConstants;
import app.sms.ui.ComponentType;
import app.sms.ui.SmsApplication;
import app.data.model.FreeMessage;
import app.data.model.Contact;
import app.data.model.PhoneNumberList;
import app.data.model.Sms;
import app.data.model.SmsMultiRecipients;
import app.messaging.notify.AppLogger;
import app.messaging.notify.ContactsHelper;
import app.messaging.notify.NumberUtil;
import app.messaging.notify.SmsUtils;
import app.messaging.notify.WakeLockHelper;

import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.provider.registration.RegistrationProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SMSProvider;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageService;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageServiceHelper;
import de.sydevia.mobile.android.smslib.services.freemessage2.ConnectivityUtil;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationResult;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Activity management service for resource intensive background processes.
 */
public class BackgroundActivityService extends ExplicitIntentService {
	
	/**
	 * Key for messenger for handling asynchronous responses.
	 */
	public static String messengerExtra;
	
	/**
	 * Key for the free message to send.
	 */
	public static String freeMessageExtra;
	
	/**
	 * Key for service responses.
	 */
	public static String serviceResponseExtra;
	
	/**
	 * Extra keys for the reply sent when a free message is queued offline: the thread URI and the
	 * recipient array.
	 */
	public static String freeMessageThreadExtra;
	public static String freeMessageReceiversExtra;
	
	/**
	 * Intent for intiating the broadcasting of contact updates.
	 */
	public static String contactsUpdatedAction;
	
	/**
	 * Actions matched in onHandleIntent; any other action does nothing.
	 */
	public static String updateContactsAction;
	public static String sendFreeMessageAction;
	public static String sendOutboxAction;
	
	/**
	 * Also used as the request code of the recurring update alarm's PendingIntent.
	 */
	private static final int updateNotificationId = ViewIds.notification_id_update_contacts;
	private static final int outboxNotificationId = ViewIds.notification_id_sending_outbox;
	
	/**
	 * Set once in onCreate through ensureNotificationManager, before any job runs.
	 */
	private NotificationManager notificationManager;
	/**
	 * Lives from onCreate to onDestroy and links SMS-sent broadcasts to the waiting sendOutbox
	 * loop.
	 */
	private SmsSentReceiver smsSentReceiver;
	
	/**
	 * Creates a new background activity service.
	 */
	public BackgroundActivityService() {
		// Names the IntentService worker thread.
		super("BackgroundActivityService");
		
		// Running this here means onHandleIntent compares against non-null action strings even if
		// no caller ran initActions first.
		initActions();
	}
	
	/**
	 * Actions take the form actionPrefix + "BackgroundActivityService." + NAME, and extras take
	 * the form extraPrefix + NAME. With action prefix P, the update action is P +
	 * "BackgroundActivityService.UPDATE_CONTACTS". It is public and static so senders can build
	 * matching intents, and repeated calls give the same strings while AppConstants returns the
	 * same prefixes.
	 */
	public static void initActions() {
		AppConstants constants = AppConstants.getInstance();
		String expPrefix = constants.getActionPrefix()+BackgroundActivityService.class.getSimpleName()+".";
		BackgroundActivityService.updateContactsAction = expPrefix+"UPDATE_CONTACTS";
		BackgroundActivityService.sendFreeMessageAction = expPrefix+"SEND_FREEMESSAGE";
		BackgroundActivityService.sendOutboxAction = expPrefix+"SEND_MESSAGES_FROM_OUTBOX";
		BackgroundActivityService.contactsUpdatedAction = expPrefix+"BROADCAST_CONTACTS_UPDATED";
		
		expPrefix = constants.getExtraPrefix();
		BackgroundActivityService.messengerExtra = expPrefix+"MESSENGER";
		BackgroundActivityService.freeMessageExtra = expPrefix+"FREEMESSAGE";
		BackgroundActivityService.serviceResponseExtra = expPrefix+"SERVICE_RESPONSE";
		BackgroundActivityService.freeMessageThreadExtra = expPrefix+"FREEMESSAGE_THREAD";
		BackgroundActivityService.freeMessageReceiversExtra = expPrefix+"FREEMESSAGE_RECEIVERS";
	}
	
	/**
	 * A null messenger means the caller wants no reply. A failed delivery is only logged, so the
	 * job still runs to its end and releases its wake lock.
	 */
	private void sendReply(Messenger messenger, Message message)
	{
		if(messenger != null) {
			try {
				messenger.send(message);
			} catch (RemoteException | RuntimeException e) {
				AppLogger.logInfoWithError2(BackgroundActivityService.class.getSimpleName(), "Couldn't send message.", e);
			}
		}
	}
	
	/**
	 * Shared base for both notifications: ongoing, auto-cancel and a default title that callers
	 * replace.
	 */
	private NotificationCompat.Builder createNotificationBuilder()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(DrawableIds.icon_notification)
		.setOngoing(true)
		.setAutoCancel(true)
		.setContentTitle(getString(StringResources.notif_title));
		
		return builder;
	}
	
	/**
	 * Sends a free message.
	 * @param intent Intent containing information about the free message, supplied
	 * via extras. Use {@link BackgroundActivityService#freeMessageExtra}
	 */
	private void sendFreeMessage(Intent intent)
	{
		Bundle extras = intent.getExtras();
		Messenger messenger = null;
		FreeMessage fm = null;
		if(extras != null) {
			messenger = (Messenger)extras.get(BackgroundActivityService.messengerExtra);
			fm = extras.getParcelable(BackgroundActivityService.freeMessageExtra);
		}
		// Missing extras and a missing message both end here, and the exception leaves
		// onHandleIntent without reaching the wake-lock code.
		if(fm == null) {
			throw new NullPointerException("The message to be send must be supplied via EXTRA_FREEMESSAGE");
		}
		
		// Offline path: the message is stored and the caller learns at once that it was queued. No
		// wake lock is taken on this path.
		if(!ConnectivityUtil.isOnline(this))
		{
			/*
			 * Online connection isn't present.
			 * Store the message and inform the caller that there will be an asynchronous reply.
			 */
			FreeMessageServiceHelper.storeMessage(this, fm);
			
			Message msg = Message.obtain();
			// Reply code 4624 marks a queued message. Its data holds the thread URI and recipients
			// instead of a service response.
			msg.what = 4624;
			Bundle replyData = new Bundle(getClassLoader());
			// The thread URI is threadUri with fm.threadId appended, so thread 7 gives
			// threadUri/7.
			replyData.putParcelable(BackgroundActivityService.freeMessageThreadExtra,
				ContentUris.withAppendedId(FreeMessageProvider.threadUri, fm.threadId));
			
			replyData.putStringArray(BackgroundActivityService.freeMessageReceiversExtra,
				fm.getAllRecipients().toArray(new String[0]));
			
			msg.setData(replyData);
			
			sendReply(messenger, msg);
			
			/*
			 * Request that the outbox is sent later.
			 */
			SmsApplication app = (SmsApplication) getApplication();
			// Hands the stored message to a later outbox run.
			app.requestOutboxSend();
			
			return;
		}
		
		// Released at the end of this method, which only the online path reaches.
		WakeLockHelper.acquire(this);
		
		/*
		 * Notify the listener when we have the response.
		 */
		CountDownLatch connectedLatch = new CountDownLatch(1);
		CountDownLatch responseLatch = new CountDownLatch(1);
		// Single-slot array handed to ResponseLatchListener along with responseLatch. ret[0] is
		// read only after that latch is released or the wait is interrupted, and it stays null if
		// nothing was written.
		AbstractServiceResponse<?>[] ret = new AbstractServiceResponse<?>[1];
		ResponseLatchListener listener = new ResponseLatchListener(this, ret, responseLatch);
		
		FreeMessageServiceConnection c = new FreeMessageServiceConnection(connectedLatch, listener);
		// BIND_AUTO_CREATE creates the service if needed. onServiceConnected runs on the main
		// thread, so blocking this worker thread does not stop it from arriving.
		bindService(new Intent(this, FreeMessageService.class), c, Context.BIND_AUTO_CREATE);
		
		try {
			// Waits with no timeout until the listener is registered, so the response to the
			// message created below cannot arrive before anyone listens for it.
			connectedLatch.await();
		} catch (InterruptedException e) {
			AppLogger.logInfoWithError2(BackgroundActivityService.class.getSimpleName(), "Couldn't wait for service to be registered", e);
		}
		
		/*
		 * The service is now reachable. Create the message and wait for the response.
		 */
		WakeLockHelper.hold(this);

		// The service's answer reaches the listener, which fills ret[0] and releases
		// responseLatch.
		FreeMessageServiceHelper.createNewMessage2(this, fm);
		
		try {
			responseLatch.await();
		} catch (InterruptedException e) {
			AppLogger.logInfoWithError2(BackgroundActivityService.class.getSimpleName(), "Couldn't wait for service response", e);
		}

		try {
			// Removes the listener from FreeMessageService by hand before unbinding, so it
			// receives no later responses. An IllegalArgumentException from unbinding is only
			// logged.
			c.onServiceDisconnected(null);
			unbindService(c);
		} catch(IllegalArgumentException e) {
			AppLogger.logVerboseWithError(BackgroundActivityService.class.getSimpleName(), "", e);
		}
		
		/*
		 * Send the service response back to the caller.
		 */
		if(messenger != null) {
			Message msg = Message.obtain();
			// Reply code 4608 carries the serialized service response under serviceResponseExtra.
			msg.what = 4608;
			Bundle replyData = new Bundle(getClassLoader());
			replyData.putSerializable(BackgroundActivityService.serviceResponseExtra, ret[0]);
			msg.setData(replyData);

			sendReply(messenger, msg);
		}
		
		WakeLockHelper.release();
	}
	
	/**
	 * Used as the receiver permission for the contacts-updated broadcast.
	 */
	private String getBroadcastAction()
	{
		return AppConstants.getInstance().getComponentAction(ComponentType.BROADCAST);
	}
	
	private void sendOutbox(Intent intent)
	{
		/*
		 * Check for connectivity.
		 */
		if(!ConnectivityUtil.isOnline(this))
		{
			SmsApplication app = (SmsApplication) getApplication();
			app.requestOutboxSend();
			return;
		}
		
		WakeLockHelper.acquire(this);
		
		// totalSize counts all outbox rows of both queries, and curSize counts those handed off
		// without an exception. With 3 free messages and 2 SMS where one SMS throws, the totals
		// are 5 and 4, so a retry is requested at the end.
		int totalSize = 0, curSize = 0;
		ContentResolver resolver = getContentResolver();
		Cursor c;
		
		/*
		 * Send free messages.
		 */
		c = resolver.query(FreeMessageProvider.messagesUri, null, "message_state=?", new String[] { Integer.toString(Contact.OUTBOX.code) }, null);
		if(c != null) {
			totalSize += c.getCount();
			
			if(c.moveToFirst()) {
				// At this point totalSize holds only the free-message count.
				String notif_title_multi = getResources().getQuantityString(StringIds.notif_send_message, totalSize, totalSize);
				PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, new Intent(), 0);
				
				/*
				 * Construct a new notification if outbox isn't empty.
				 */
				NotificationCompat.Builder builder = createNotificationBuilder();
				builder.setContentTitle(notif_title_multi);
				builder.setContentText(notif_title_multi);
				builder.setContentIntent(pi);
				notificationManager.notify(outboxNotificationId, builder.build());
				
				// Stops when rows run out or connectivity is lost. Rows left unsent make totalSize
				// exceed curSize.
				do {
					try {
						// The number shown is curSize + 1, which only advances on success, so
						// after a failure the next message shows the same number.
						String notif_text_multi = getString(StringResources.notif_sending_nth_message, curSize + 1);
						builder.setContentTitle(notif_text_multi);
						builder.setContentText(notif_text_multi);
						builder.setContentIntent(pi);
						notificationManager.notify(outboxNotificationId, builder.build());
						
						// Builds the message from the cursor's current row.
						FreeMessageServiceHelper.sendMessage(this, new FreeMessage(c));
						curSize++;
					}
					catch(Exception e) {
						AppLogger.logDebugWithError(BackgroundActivityService.class.getSimpleName(), BackgroundActivityService.sendOutboxAction, e);
					}
				} while(c.moveToNext() && ConnectivityUtil.isOnline(this));
			}
			c.close();
		}
		
		/*
		 * Send SMS.
		 */
		c = resolver.query(SMSProvider.smsUri, null, "type=?", new String[] { Integer.toString(Sms.SmsType.OUTBOX.getCode()) }, null);
		if(c != null) {
			totalSize += c.getCount();
			
			if(c.moveToFirst()) {
				// Here totalSize includes both queries.
				String notif_title_multi = getResources().getQuantityString(StringIds.notif_send_message, totalSize, totalSize);
				
				PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, new Intent(), 0);
				
				do {
					try {
						String notif_text_multi = getString(StringResources.notif_sending_nth_message, curSize + 1);
						NotificationCompat.Builder builder = createNotificationBuilder();
						builder.setContentTitle(notif_title_multi);
						builder.setContentText(notif_text_multi);
						builder.setContentIntent(pi);
						notificationManager.notify(outboxNotificationId, builder.build());
						
						long id = c.getLong(c.getColumnIndex("_id"));
						long threadId = c.getLong(c.getColumnIndex("thread_id"));
						int type = c.getInt(c.getColumnIndex("type"));
						String body = c.getString(c.getColumnIndex("body"));
						String address = "", contact = "";
						address = c.getString(c.getColumnIndex("address"));
						contact = c.getString(c.getColumnIndex("sender"));
						long date = c.getLong(c.getColumnIndex("date"));
						boolean isRecommendation = c.getInt(c.getColumnIndex("isRecommendation")) == 1;
						boolean isGroupMode = c.getInt(c.getColumnIndex("noNative")) == 0; // noNative==0 => isGroupMode
												
						// A single recipient maps the address to this row's id, which is the id
						// the sent broadcast must report.
						SmsMultiRecipients sms = new SmsMultiRecipients(threadId, Sms.SmsType.fromCode(type), address, contact, date, body);
						sms.getRecipients().put(address, id);
						sms.setRecommendation(isRecommendation);
						sms.setFromMe(false);
						sms.setGroupMode(isGroupMode);

						// The receiver is armed before sending starts, so a sent broadcast that
						// arrives quickly still finds the expected id and latch.
						smsSentReceiver.expectedSmsId = id;
						smsSentReceiver.pendingLatch = new CountDownLatch(1);
						
						// After the hold, the SMS is handed to the object from createCrashSettings
						// to send.
						WakeLockHelper.hold(this);
						((SmsApplication)getApplication()).createCrashSettings().onMessage(this, sms);
						try {
							// Blocks with no timeout until SmsSentReceiver sees this row's id in a
							// sent broadcast.
							smsSentReceiver.pendingLatch.await();
						} catch (InterruptedException e) {
							AppLogger.logDebugWithError(BackgroundActivityService.class.getSimpleName(), BackgroundActivityService.sendOutboxAction, e);
						}
						// Disarming makes the receiver ignore late broadcasts until the next row
						// arms it again.
						smsSentReceiver.expectedSmsId = null;
						smsSentReceiver.pendingLatch = null;
						curSize++;
					}
					catch(Exception e) {
						AppLogger.logDebugWithError(BackgroundActivityService.class.getSimpleName(), BackgroundActivityService.sendOutboxAction, e);
					}
				} while(c.moveToNext() && ConnectivityUtil.isOnline(this));
			}
			c.close();
		}
		
		// One notification id is shared by both loops, so a single cancel clears it.
		notificationManager.cancel(outboxNotificationId);
		
		// Any row that was skipped, failed or left unsent leads to another outbox request.
		if(totalSize != curSize)
		{
			SmsApplication app = (SmsApplication) getApplication();
			app.requestOutboxSend();
		}
		
		WakeLockHelper.release();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		ensureNotificationManager();
		// Listens for the sent action from AppConstants for the service's whole lifetime.
		IntentFilter sentFilter = new IntentFilter(AppConstants.getInstance().getSentAction());
		smsSentReceiver = new SmsSentReceiver();
		registerReceiver(smsSentReceiver, sentFilter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(smsSentReceiver);
	}
	
	/**
	 * The two public fields are set and cleared by sendOutbox on the worker thread and read by
	 * onReceive on the main thread. A null in either field means no send is pending.
	 */
	private class SmsSentReceiver extends BroadcastReceiver {
		
		public CountDownLatch pendingLatch;
		public Long expectedSmsId;
		
		public SmsSentReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			AppLogger.logVerbose(BackgroundActivityService.class.getSimpleName(), "receiving "+intent.toString());
			
			if(pendingLatch == null || expectedSmsId == null) return;
			
			// The ids are sorted so binarySearch works. For example, ids {9, 3, 5} become {3, 5,
			// 9}, and an expected id of 5 is found at index 1.
			long[] ids = intent.getLongArrayExtra("BROADCAST_SMS_MESSAGE_SENT.sentSmsId");
			Arrays.sort(ids);
			
			AppLogger.logVerbose(BackgroundActivityService.class.getSimpleName(), "... with IDs "+Arrays.toString(ids));
			
			boolean found = Arrays.binarySearch(ids, expectedSmsId) >= 0;
			if(!found) return;
			
			// pendingLatch is read once into a local, so the null check and countDown use the same
			// object even if the worker thread clears the field in between.
			CountDownLatch latch = pendingLatch;
			if(latch != null) latch.countDown();
		}
		
	}
	
	/**
	 * Fetched lazily from the application context and kept for the service's lifetime.
	 */
	private void ensureNotificationManager()
	{
		if(notificationManager == null) notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	private void updateContacts(Intent intent)
	{
		/*
		 * Check for contacts accessing.
		 */
		if(!SmsUtils.hasPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS))
		{
			return;
		}
		
		WakeLockHelper.acquire(this);
		
		SharedPreferences sp = getSharedPreferences("preferences", MODE_PRIVATE);
		
		/*
		 * Check for own phone number and online connectivity.
		 */
		String ownPhoneNumber = sp.getString("ownerPhone", "");
		boolean freeMessageMode = sp.getBoolean("freemessage_mode", false);
		// The check needs a stored own number and free-message mode. canCheck also decides below
		// whether the next daily alarm is set.
		boolean canCheck = !TextUtils.isEmpty(ownPhoneNumber) && freeMessageMode;
		
		boolean isOnline = ConnectivityUtil.isOnline(this);
		
		/*
		 * Extract extra.
		 */
		Bundle extras = intent.getExtras();
		Messenger messenger = null;
		if(extras != null) messenger = (Messenger)extras.get(BackgroundActivityService.messengerExtra);
		
		SharedPreferences.Editor editor;
		// Runs only when the check is possible and the device is online. Otherwise the stored
		// check time is removed.
		if(canCheck && isOnline) {
			AppLogger.logVerbose(BackgroundActivityService.class.getSimpleName(), "updated started");
			
			/*
			 * Start an indeterminate notifciation.
			 */
			NotificationCompat.Builder builder = createNotificationBuilder();
			String text = getString(StringResources.notif_update_contacts);
			String notif_title = text;
			// An indeterminate bar, since no progress value is tracked.
			builder.setProgress(100, 0, true);
			builder.setContentTitle(notif_title);
			builder.setContentIntent(PendingIntent.getService(getApplicationContext(), 0, new Intent(), 0));
			builder.setContentText(text);
			builder.setWhen(System.currentTimeMillis());
			notificationManager.notify(updateNotificationId, builder.build());
			
			/*
			 * Bind the registration service.
			 */
			CountDownLatch connectedLatch = new CountDownLatch(1);
			CountDownLatch responseLatch = new CountDownLatch(1);
			// Filled by RegistrationServiceConnection.onResponse with the numbers reported as
			// registered, and cleared on failure.
			PhoneNumberList forRegistration = new PhoneNumberList(0);
			RegistrationServiceConnection c = new RegistrationServiceConnection(forRegistration, connectedLatch, responseLatch);
			// Binding starts before the contacts query, so the connection can come up while
			// numbers are read.
			bindService(new Intent(this, RegistrationService.class), c, Context.BIND_AUTO_CREATE);
			
			/*
			 * Query the phone numbers of all contacts.
			 */
			ContentResolver resolver = getContentResolver();
			Uri uri = ContactsContract.Data.CONTENT_URI;
			String[] projection = ContactsHelper.CONTACT_PROJECTION;
			// Restricts Data rows to phone numbers. A contact with several numbers yields several
			// rows, and duplicate numbers are kept.
			String selection = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
			String[] selectionArgs = null;
			String sortOrder = null;
			Cursor mCursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
			ArrayList<String> addresses = new ArrayList<String>(0);
			if(mCursor != null) {
				if(mCursor.moveToFirst()) {
					addresses.ensureCapacity(mCursor.getCount());
		
					final int phoneColIdx = mCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
					do {
						try {
							// Numbers that throw NumberFormatException or format to an empty
							// string are dropped.
							String number = NumberUtil.formatLocal(mCursor.getString(phoneColIdx));
							if(!TextUtils.isEmpty(number))
								addresses.add(number);
						} catch (NumberFormatException e) {}
					} while(mCursor.moveToNext());
				}
				mCursor.close();
			}
			
			// With no numbers nothing is requested, but the service is still unbound and stored
			// registrations are left unchanged.
			if(addresses.size()>0) {
				try {
					WakeLockHelper.hold(this);
					// Waiting for the connection first means the listener is registered before the
					// registration response can arrive.
					connectedLatch.await();
				} catch (InterruptedException e) {
					AppLogger.logInfoWithError2(BackgroundActivityService.class.getSimpleName(), "Couldn't wait for service to be registered", e);
				}
				
				/*
				 * The service is now reachable, check for free messaging support
				 * and wait for the response.
				 */
				String[] tmpArray = addresses.toArray(new String[addresses.size()]);
				
				// The request carries the owner number and every collected number, and the answer
				// comes back through the connection's onResponse.
				Intent i = new Intent(RegistrationService.checkRegistrationAction);
				i.putExtra(AbstractService.ownerPhoneNumberExtra, ownPhoneNumber);
				i.putExtra(RegistrationService.phoneNumbersExtra, tmpArray);
				startService(i);
				
				try {
					WakeLockHelper.hold(this);
					// If no response comes within 60 seconds, the method goes on with whatever
					// forRegistration holds at that point.
					responseLatch.await(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					AppLogger.logInfoWithError2(BackgroundActivityService.class.getSimpleName(), "Couldn't wait for service response", e);
				}
			}
			
			try {
				unbindService(c);
			}
			catch(IllegalArgumentException e) {
				// service incorrectly disconnected or not unbound at all
			}
			// unbindService does not call onServiceDisconnected, so the listener is removed here.
			if(c.service != null) c.service.removeListener(c);
			
			// Counts distinct registered numbers as held by PhoneNumberList; it is used only for
			// logging.
			int registered = forRegistration.size();
			AppLogger.logVerbose(BackgroundActivityService.class.getSimpleName(), "Service responded: "+registered+" FM contacts");
			
			/*
			 * Store registered phone numbers.
			 */
			HashSet<String> deletedContacts = new HashSet<String>(forRegistration.size());
			ContentResolver cr = getContentResolver();
			// Only numbers in the current contacts are touched. If the provider holds A and B, the
			// contacts hold A, B and C, and the response registers A and C, then insertNumber runs
			// for A and C and deleteByNumber runs for B.
			for(String number : addresses) {
				/*
				 * When a new number is registered, insert it into the database, otherwise
				 * look it up and unregister it from the list.
				 */
				if(forRegistration.containsNumber(number)) {
					RegistrationProvider.insertNumber(cr, number);
				} else if(RegistrationProvider.isRegistered(cr, number)) {
					deletedContacts.add(number);
				}
			}
			
			/*
			 * Remove the remaining (deleted, unregistered) numbers in the list.
			 */
			for(String number : deletedContacts) {
				RegistrationProvider.deleteByNumber(cr, number);
			}
			
			// Cleared only after the registration table has been updated.
			notificationManager.cancel(updateNotificationId);
			
			/*
			 * Save last update time.
			 */
			editor = sp.edit();
			editor.putLong("lastRegistrationCheck", System.currentTimeMillis());
		} else {
			/*
			 * The check cannot be performed right now.
			 */
			AppLogger.logVerbose(BackgroundActivityService.class.getSimpleName(), "cannot perform update right now");
			editor = sp.edit();
			editor.remove("lastRegistrationCheck");
		}
		// Commits synchronously on both branches, before the reply and the broadcast.
		editor.commit();
		
		/*
		 * Send message back to caller.
		 */
		if(messenger != null) {
			Message msg = Message.obtain();
			// Reply code 4352 has no payload and is sent whether or not the check ran.
			msg.what = 4352;
			sendReply(messenger, msg);
		}
		
		Intent contactsUpdatedIntent = new Intent(BackgroundActivityService.contactsUpdatedAction);
		// Only receivers holding the permission from getBroadcastAction get this broadcast.
		sendBroadcast(contactsUpdatedIntent, getBroadcastAction());
		
		/*
		 * Drop an alarm for recuring updates.
		 */
		Intent sheduledIntent = new Intent(BackgroundActivityService.updateContactsAction);
		// The intent and request code are the same on every call and FLAG_UPDATE_CURRENT is set,
		// so the cancel below removes any earlier alarm and at most one stays pending.
		PendingIntent pending = PendingIntent.getService(this, BackgroundActivityService.updateNotificationId, sheduledIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(pending);
		
		// An offline run still reschedules because canCheck ignores connectivity. Without an own
		// number or with the mode off, the alarm stays cancelled.
		if(canCheck) {
			// If this returns 86,400,000, the log below shows 86,400,000 / 1000 / 60 / 60 = 24.0h.
			long alarmFrequencyMillis = AppConstants.getInstance().getOneDayMillis();
			long alarmNextUpdateTime = System.currentTimeMillis() + alarmFrequencyMillis;
			
			// RTC does not wake the device; the alarm fires at the next wake after that time.
			alarmMgr.set(AlarmManager.RTC, alarmNextUpdateTime, pending);
			
			AppLogger.logVerbose(BackgroundActivityService.class.getSimpleName(), "update finished");
			AppLogger.logVerbose(BackgroundActivityService.class.getSimpleName(), "next update sheduled for "+new Date(alarmNextUpdateTime).toGMTString()+" repeating every "+Float.toString(alarmFrequencyMillis/1000/60f/60f)+"h");
		}
		
		WakeLockHelper.release();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if(BackgroundActivityService.updateContactsAction.equals(action)) {
			updateContacts(intent);
		}
		else if(BackgroundActivityService.sendFreeMessageAction.equals(action)) {
			sendFreeMessage(intent);
		}
		else if(BackgroundActivityService.sendOutboxAction.equals(action)) {
			sendOutbox(intent);
		}
	}
	
	/**
	 * Bound only during updateContacts. It collects registered numbers into the shared
	 * PhoneNumberList and signals both connection and response through latches.
	 */
	private class RegistrationServiceConnection implements ServiceConnection, ServiceCallback {
		
		private AbstractService service;
		private final PhoneNumberList contacts;
		private final CountDownLatch connectedLatch, responseLatch;
	
		public RegistrationServiceConnection(PhoneNumberList contacts, CountDownLatch connectedLatch, CountDownLatch responseLatch) {
			this.contacts = contacts;
			this.connectedLatch = connectedLatch;
			this.responseLatch = responseLatch;
		}
		
		@Override
		public void onResponse(AbstractServiceResponse<?> response) {
			// A failure or an unexpected response type empties the list and still releases the
			// latch. updateContacts then treats no contact as registered and deletes every stored
			// one found among the contacts.
			if(!(response instanceof RegistrationResult) || response.hasFailed()) {
				contacts.clear();
				responseLatch.countDown();
				return;
			}
			
			RegistrationResult rr = (RegistrationResult) response;
	
			// Only CHECK_REGISTRATION releases the latch, so any other action leaves
			// updateContacts waiting until its timeout.
			switch(((RegistrationResult)response).action) {
			case CHECK_REGISTRATION:
				contacts.addAll(rr.getRegistrations().registeredOnly());
				
				responseLatch.countDown();
				break;
			}
		}
	
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast works only when the bound service returns its in-process ServiceBinder.
			AbstractService.ServiceBinder binder = (AbstractService.ServiceBinder) service;
			this.service = binder.getService();
			this.service.addListener(this);
			
			connectedLatch.countDown();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
			service.removeListener(this);
		}
	
	}
	
	/**
	 * Unlike the registration connection, it registers a listener passed in from outside instead
	 * of itself.
	 */
	private class FreeMessageServiceConnection implements ServiceConnection {
		
		private AbstractService service;
		private final CountDownLatch connectedLatch;
		private final ServiceCallback listener;
		
		public FreeMessageServiceConnection(CountDownLatch connectedLatch, ServiceCallback listener) {
			this.connectedLatch = connectedLatch;
			this.listener = listener;
		}
	
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AbstractService.ServiceBinder binder = (AbstractService.ServiceBinder) service;
			this.service = binder.getService();
			this.service.addListener(listener);
			
			connectedLatch.countDown();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// sendFreeMessage also calls this itself before unbinding.
			this.service.removeListener(listener);
		}
	
	}
	
	
	
}
