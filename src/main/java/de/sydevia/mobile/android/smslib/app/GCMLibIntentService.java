/*
 * Handles push-messaging callbacks and turns them into permission-guarded app broadcasts or
 * service starts. Incoming messages are checked for a missing intent or extras, then passed to two
 * routers: one maps the collapse key to a message-state or new-messages broadcast, the other maps
 * a forceUpdate value to an update-service request. On registration the stored owner phone and the
 * token go to the registration service, and the calling thread blocks until that service replies
 * through a Messenger. Every broadcast action name comes from static fields that initConstants
 * fills from the GcmActions values.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import app.messaging.notify.PrefsUtil;
import app.sms.ui.AppConstants;
import app.sms.ui.ComponentType;
import app.sms.ui.GcmActions;
import app.sms.ui.SmsApplication;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationService;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationResult;
import de.sydevia.mobile.android.smslib.services.update.ApplicationUpdateService;

import java.net.URI;
import java.util.concurrent.CountDownLatch;

public abstract class GCMLibIntentService extends GcmActions {
	// public ////////////////////////////////////////////////////////////
	public static String ACTION_BROADCAST_REGISTERED;
	public static String ACTION_BROADCAST_UNREGISTERED;
	public static String ACTION_BROADCAST_ERROR;
	public static String ACTION_BROADCAST_PUSH_UNFETCHED_MESSAGES;
	public static String ACTION_BROADCAST_PUSH_NEW_MESSAGESTATES;

	public static String EXTRA_TOKEN;
	public static String EXTRA_ERROR_ID;
	
	// static variables ////////////////////////////////////////////////////////
	private final static String TAG = "GCMLibIntentService";

	// public methods //////////////////////////////////////////////////////////
	public static void initConstants() {
		// The names of GcmActions (built by the application), which the registration tasks wait for.
		
		
		ACTION_BROADCAST_REGISTERED = registeredAction;
		ACTION_BROADCAST_UNREGISTERED = unregisteredAction;
		ACTION_BROADCAST_ERROR = errorAction;
		
		ACTION_BROADCAST_PUSH_UNFETCHED_MESSAGES = newMessagesKey;
		ACTION_BROADCAST_PUSH_NEW_MESSAGESTATES = deliveredMessagesKey;
		
		EXTRA_ERROR_ID = errorIdExtra;
		EXTRA_TOKEN = tokenExtra;
	}	

	/**
	 * The static names are copied on every construction, so they are set before any callback below
	 * builds an Intent from them.
	 */
	public GCMLibIntentService() {
		initConstants();
	}

	/**
	 * The sender IDs are whatever AppConstants returns from getPermissions.
	 */
	@Override protected String[] getSenderIds(Context context) {
		// GCM push notifications handling
		return AppConstants.getInstance().getPermissions();
	}
	
	/**
	 * An ordered broadcast reaches receivers one at a time in priority order. Only receivers
	 * holding the app's BROADCAST component permission get it.
	 */
	protected void sendOrderedBroadcast(Context context, Intent intent) {
		context.sendOrderedBroadcast(intent, AppConstants.getInstance().getComponentAction(ComponentType.BROADCAST));		
	}
	
	/**
	 * Same permission guard as the ordered variant, but all receivers get it at once.
	 */
	protected void sendBroadcast(Context context, Intent intent) {
		context.sendBroadcast(intent, AppConstants.getInstance().getComponentAction(ComponentType.BROADCAST));		
	}

	@Override protected void onMessage(Context context, Intent intent) {
		Log.d(TAG, "Got PushMessage");

		// Both malformed cases follow the same path: an error broadcast with
		// SERVICE_NOT_AVAILABLE, then a crash report carrying the current registration id and the
		// app start count (0 if never stored).
		if (intent == null) {
			Log.w(TAG, "Got empty intent!");
			onError(context, "SERVICE_NOT_AVAILABLE");

			SmsApplication.getInstance().reportCrash(new NullPointerException("GCM empty intent"),
					"gcm reg id=" + GCMRegistrar.getRegistrationId(context),
					"app starts=" + PrefsUtil.defaultPrefs(context).getInt("appStartCount", 0));

		} else if (intent.getExtras() == null) {
			Log.w(TAG, "Got empty extras!");
			onError(context, "SERVICE_NOT_AVAILABLE");

			SmsApplication.getInstance().reportCrash(new NullPointerException("GCM empty extras"),
					"gcm reg id=" + GCMRegistrar.getRegistrationId(context),
					"app starts=" + PrefsUtil.defaultPrefs(context).getInt("appStartCount", 0));

		} else {
			Bundle extras = intent.getExtras();
			// Both routers run on the same bundle, so one message can raise a collapse-key
			// broadcast and also start an update.
			processCollapsedMessages(context, extras);
			processPayloadMessages(context, extras);
		}
	}

	private void processCollapsedMessages(Context context, Bundle extras) {
		// The full extras bundle is forwarded unchanged. Collapse keys other than the two known
		// values are ignored.
		if (extras.containsKey("collapse_key")) {
			// this is a collapsed message
			String collapseKey = extras.getString("collapse_key");
			
			if ("FreeMessage.deliveredMessages".equals(collapseKey)) {
				Log.v(TAG, "New message states available");
				Intent messageStateIntent = new Intent(ACTION_BROADCAST_PUSH_NEW_MESSAGESTATES);  
				messageStateIntent.putExtras(extras);
				sendOrderedBroadcast(context, messageStateIntent);
				
			} else if ("FreeMessage.newMessages".equals(collapseKey)) {
				Log.v(TAG, "New messages available");
				Intent unfetchedMessagesIntent = new Intent(ACTION_BROADCAST_PUSH_UNFETCHED_MESSAGES);
				unfetchedMessagesIntent.putExtras(extras);
				sendOrderedBroadcast(context, unfetchedMessagesIntent);
			}
		}
	}

	private void processPayloadMessages(Context context, Bundle extras) {
		// The value picks the mode. "push" sends the whole bundle to the update service, "pull"
		// asks it to fetch, and any other value is taken as the update URI.
		if (extras.containsKey("forceUpdate")) {
			Log.v(TAG, "force update");
			String updateMode = extras.getString("forceUpdate");
			if ("push".equals(updateMode)) {
				// push all data in parameters
				Intent intent = new Intent(ApplicationUpdateService.ACTION_PUSH);
				intent.putExtra(ApplicationUpdateService.EXTRA_PUSH_DATA, extras);
				context.startService(intent);

			} else if ("pull".equals(updateMode)) {
				// let the update service pull the update
				context.startService(new Intent(ApplicationUpdateService.ACTION_PULL));

			} else {
				// treat the value as update URI
				try {
					Intent intent = new Intent(ApplicationUpdateService.ACTION_PULL);
					// URI.create throws IllegalArgumentException for malformed text. That request
					// is then only logged and no service is started.
					intent.putExtra(ApplicationUpdateService.EXTRA_UPDATE_URI, URI.create(updateMode).toString());
					context.startService(intent);

				} catch (IllegalArgumentException e) {
					Log.w(TAG, "forceUpdate push with invalid URL: " + updateMode);
				}
			}
		}
	}

	/**
	 * Receivers read the cause from EXTRA_ERROR_ID.
	 */
	@Override protected void onError(Context context, String errorId) {
		Log.w(TAG, "Error ocoured (" + errorId + ")");
		
		Intent intent = new Intent(ACTION_BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_ID, errorId);
		sendBroadcast(context, intent);
	}

	@Override protected boolean onRecoverableError(Context context, String errorId) {		
		Intent intent = new Intent(ACTION_BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_ID, errorId);
		sendBroadcast(context, intent);
	    return true; // retry auto
	}

	@Override protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "Registered! Got token: " + registrationId);
		
		// Registration with the backend needs the owner's phone number. If none is stored, an
		// error broadcast goes out without EXTRA_ERROR_ID.
		String ownerPhone = PrefsUtil.defaultPrefs(context).getString("ownerPhone", "");
		if (TextUtils.isEmpty(ownerPhone)) {
			Log.w(TAG, "ownerphone is empty!");
			sendBroadcast(context, new Intent(ACTION_BROADCAST_ERROR));
		} else {
			registerFreemessage(context, registrationId, ownerPhone);
		}
	}

	/**
	 * Blocks the caller until RegistrationService answers on a private HandlerThread. The reply is
	 * handled on that thread and counts the latch down.
	 */
	protected void registerFreemessage(final Context context, final String gcmRegistrationId, final String ownerPhone) {
		final CountDownLatch waitLatch = new CountDownLatch(1);
		HandlerThread handlerThread = new HandlerThread(TAG + ".registerFreemessage");
		handlerThread.start();

		// create message handler to work with async web service results
		Handler.Callback callback = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				boolean handled = true;

				// What value 257 is the registration reply. Its parcel under "serviceResponse"
				// decides between the registered and the error broadcast.
				switch (msg.what) {
				case 257:
					// register returned
					Bundle data = msg.getData();
					RegistrationResult serviceResponse = new RegistrationResult((Parcelable) data.getParcelable("serviceResponse"));
					{
						if (serviceResponse != null && serviceResponse.isSuccess()) {
							sendBroadcast(context, new Intent(ACTION_BROADCAST_REGISTERED));
						} else {
							sendBroadcast(context, new Intent(ACTION_BROADCAST_ERROR));
						}
					}

					// done waiting for async web service results
					waitLatch.countDown();
					break;

				default:
					handled = false;
					break;
				}

				return handled;
			}
		};

		// register a web service message call
		Messenger messenger = new Messenger(new Handler(handlerThread.getLooper(), callback));
		// The Messenger gives the service a way to post its reply back to the callback above.
		Intent intent = new Intent(RegistrationService.registerDeviceAction);
		intent.putExtra(AbstractService.messengerExtra, messenger);
		intent.putExtra(RegistrationService.phoneNumberExtra, ownerPhone);
		intent.putExtra(RegistrationService.gcmTokenExtra, gcmRegistrationId);		
		context.startService(intent);
		
		try {
			// If the wait is interrupted, quit is skipped, so the handler thread stays alive to
			// process a reply that arrives later.
			waitLatch.await();
			handlerThread.quit();
		} catch (InterruptedException e) {
			// async web service call running in background...
		}
	}

	/**
	 * Only broadcasts the event. The token passed in is not used.
	 */
	@Override protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Unregistered");
		sendBroadcast(context, new Intent(ACTION_BROADCAST_UNREGISTERED));
	}

}
