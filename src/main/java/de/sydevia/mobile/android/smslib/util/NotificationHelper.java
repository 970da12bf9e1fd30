/*
 * Builds, posts and cancels status-bar notifications for new free messages and SMS, new MMS and
 * failed SMS sends, and plays the notification sound and vibration the user chose. For new
 * messages, a public notifyNewMessages or updateNotifyNewMessages call seeds a
 * NewMessageNotificationBuilder from the "notifications" preference file and adds fresh unread-SMS
 * counts from the SMS provider. It then resolves a single sender name where there is one, picks
 * the activity to open, writes the free-message state back and posts under one fixed id.
 * Free-message counts exist only in that stored state, so a later call that only refreshes SMS
 * still shows earlier free messages. cancelNewMessages clears the state and then removes the
 * notification.
 */
package de.sydevia.mobile.android.smslib.util;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.app.HomeOverviewLibActivity;
import de.sydevia.mobile.android.smslib.app.MessageThreadLibActivity;
import de.sydevia.mobile.android.smslib.app.SmsLibApplication;
import de.sydevia.mobile.android.smslib.model.Contact;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SMSContentProviderHelper;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

public class NotificationHelper {

	private static final String TAG = "NotificationHelper";
	/**
	 * Separate preference file holding the free-message notification state between calls; the four
	 * keys below are written by the private notifyNewMessages and removed by cancelNewMessages.
	 */
	private static final String PREFERENCES = "notifications";
	private static final String FM_COUNT_NEW = "fmCountNew";
	private static final String FM_COUNT_DISTINCT_SENDER = "fmCountDistinctSender";
	private static final String FM_RECENT_SENDER_NUMBER = "fmRecentSender";
	private static final String FM_CONVERSATION_URI = "fmConversationUri";

	/**
	 * Shared resource ids for the new-message builder, filled in by the static block below;
	 * NEW_MMS_OPT sets only title and icon, the only fields notifyNewMms reads.
	 */
	public static final NewMessageNotificationBuilder.Options NEW_MESSAGE_OPT = new NewMessageNotificationBuilder.Options();
	public static final NewMessageNotificationBuilder.Options NEW_MMS_OPT = new NewMessageNotificationBuilder.Options();
	
	static {
		NEW_MESSAGE_OPT.multiSenderMessageQuantityString = R.plurals.notif_newMessagesFromSender;
		NEW_MESSAGE_OPT.newFreeMessageQuantityString = R.plurals.notif_newFreeMessages;
		NEW_MESSAGE_OPT.newSmsQuantitiyString = R.plurals.notif_newSms;
		NEW_MESSAGE_OPT.newMessageQuantityString = R.plurals.notif_newMessages;
		NEW_MESSAGE_OPT.singleSenderMessageString = R.string.notif_newMessgeRecentSender;
		NEW_MESSAGE_OPT.contentTitleString = R.string.notif_newMessages_title;
		NEW_MESSAGE_OPT.smallIcon = R.drawable.icon_notification;
		
		NEW_MMS_OPT.contentTitleString = R.string.notif_newMms_title;
		NEW_MMS_OPT.smallIcon = R.drawable.icon_notification;
	}

	/**
	 * Keeps every player created in playSound reachable until playback completes or starting
	 * fails, when it is released and removed again.
	 */
	private static final HashSet<MediaPlayer> mediaPlayers = new HashSet<MediaPlayer>();

	/**
	 * Releases a player that finished normally; together with the finally block in playSound, each
	 * player is released exactly once.
	 */
	private static final MediaPlayer.OnCompletionListener mediaPlayerOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.release();
			mediaPlayers.remove(mp);
		}
	};

	public static void playSoundDefaultNotification(Context context) {
		// Empty or "silent" means no sound; the same preference key is read in setDefaultOptions.
		String sound = PreferencesHelper.getDefault(context).getString("sound_conversation_open", "");
		if (!TextUtils.isEmpty(sound) && !sound.equals("silent")) {
			playSound(context, Uri.parse(sound));
		}
	}

	/**
	 * A null URI does nothing, not even vibrate. In normal ringer mode the sound plays and the
	 * device also vibrates if the "vibration" preference is on; in vibrate mode it vibrates
	 * regardless of that preference; in silent mode nothing happens.
	 */
	public static void playSound(Context context, Uri sound) {
		if (sound != null) {
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			final int ringerMode = am.getRingerMode();
			final boolean vibrate = PreferencesHelper.getDefault(context).getBoolean("vibration", false);
			switch (ringerMode) {
			case AudioManager.RINGER_MODE_NORMAL:
				MediaPlayer mp = new MediaPlayer();
				mediaPlayers.add(mp);
				// Stays false if any step up to start() throws, so the finally block releases the
				// player instead of leaving it in the set with no completion callback coming.
				boolean started = false;
				try {
					mp.setLooping(false);
					mp.setOnCompletionListener(mediaPlayerOnCompletionListener);
					mp.setDataSource(context, sound);
					// The stream type has to be set before prepare() for the player to use the
					// notification volume.
					mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					mp.prepare();
					mp.start();
					started = true;
				} catch (IllegalArgumentException e) {
					Log.w(TAG, e);
				} catch (SecurityException e) {
					Log.w(TAG, e);
				} catch (IllegalStateException e) {
					Log.w(TAG, e);
				} catch (IOException e) {
					Log.w(TAG, e);
				} finally {
					if (!started) {
						mp.release();
						mediaPlayers.remove(mp);
					}
				}
				// Vibration follows the preference even when the sound failed to start.
				if (vibrate) {
					vibrate(context);
				}
				break;

			case AudioManager.RINGER_MODE_VIBRATE:
				vibrate(context);
				break;

			default:
				break;
			}
		}
	}

	public static void vibrate(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// A repeat index of -1 plays the vibration pattern once.
		vibrator.vibrate(ApplicationConstants.getInstance().getNotificationDefaultVibrate(), -1);
	}

	/**
	 * Applies the same sound and vibration preferences to a builder instead of playing them
	 * directly; the ringer mode is not checked here.
	 */
	public static void setDefaultOptions(Context context, NotificationBuilder notificationBuilder) {
		SharedPreferences prefs = PreferencesHelper.getDefault(context);
		String sound = prefs.getString("sound_conversation_open", "");
		if (!TextUtils.isEmpty(sound) && !sound.equals("silent")) {
			notificationBuilder.setSound(Uri.parse(sound), AudioManager.STREAM_NOTIFICATION);
		}
		if (prefs.getBoolean("vibration", false)) {
			notificationBuilder.setVibrate(ApplicationConstants.getInstance().getNotificationDefaultVibrate());
		}
	}

	/**
	 * Missing stored values give 0 free messages, 0 senders, an empty sender number and a null
	 * conversation URI.
	 */
	private static NewMessageNotificationBuilder getNewMessageNotificationBuilder(Context context) {
		NewMessageNotificationBuilder notificationBuilder = new NewMessageNotificationBuilder(context, NEW_MESSAGE_OPT);
		setDefaultOptions(context, notificationBuilder);
		final SharedPreferences prefs = PreferencesHelper.get(context, PREFERENCES);
		String fmConvUri = prefs.getString(FM_CONVERSATION_URI, null);
		notificationBuilder.setAutoCancel(true)
			.setWhen(System.currentTimeMillis())
			.setNumberFreemessge(prefs.getInt(FM_COUNT_NEW, 0))
			.setNumberOfDistinctFreeMessageSender(prefs.getInt(FM_COUNT_DISTINCT_SENDER, 0))
			.setRecentFreeMessageSenderNumber(prefs.getString(FM_RECENT_SENDER_NUMBER, ""))
			.setFreeMessageConversationUri(fmConvUri != null ? Uri.parse(fmConvUri) : null);
		return notificationBuilder;
	}
	
	/**
	 * SMS fields are filled only when both the feature and the "notifyNewSms" preference (default
	 * true) are on; otherwise they keep the builder's defaults.
	 */
	private static void setSmsUnreadValues(Context context, NewMessageNotificationBuilder notificationBuilder) {
		// check setting if SMS are to included
		if (ApplicationConstants.getInstance().isFeatureNotifySmsEnabled()
				&& PreferencesHelper.getDefault(context).getBoolean("notifyNewSms", true)) {
			ContentResolver resolver = context.getContentResolver();
			notificationBuilder.setNumberSms(SMSContentProviderHelper.getSMSUnreadCount(resolver));
			notificationBuilder.setNumberOfDistinctSmsSender(SMSContentProviderHelper.getSMSUnreadDistinctSenders(resolver));
			// A sender number and thread URI exist only for exactly one distinct sender, since
			// with several senders there is no single SMS conversation to open.
			if (notificationBuilder.getNumberOfDistinctSmsSender() == 1) {
				String senderNumber = SMSContentProviderHelper.getSMSUnreadSenderNumber(resolver);
				if (senderNumber != null) {
					notificationBuilder.setRecentSmsSenderNumber(senderNumber);
					notificationBuilder.setSmsConversationUri(SMSContentProviderHelper.getThreadUriFromInboxBySender(resolver, senderNumber));
				}
			}
			Log.d(TAG, "SMS: unread=" + notificationBuilder.getNumberSms() + " sender=" + notificationBuilder.getNumberOfDistinctSmsSender()
					+ " number=" + notificationBuilder.getRecentSmsSenderNumber() + " uri=" + notificationBuilder.getSmsConversationUri());
		}
	}
	
	/**
	 * Looks up the contact's name and photo; if the number cannot be parsed, only a display name
	 * is fetched and the photo is set to null.
	 */
	private static void setRecentSenderByNumber(Context context, NewMessageNotificationBuilder notificationBuilder, String recentSenderNumber) {
		String name;
		Uri senderPhotoUri = null;
		try {
			Contact contact = ContactsHelper.getContactByNumber(context, recentSenderNumber);
			name = contact.getDisplayName();
			senderPhotoUri = contact.getPhotoUri();
		} catch (NumberParseException e) {
			name = ContactsHelper.getDisplayNameByNumber(context, recentSenderNumber);
		}
		notificationBuilder.setRecentSenderName(name);
		notificationBuilder.setRecentSenderPhotoUri(senderPhotoUri);
	}

	/**
	 * Picks the conversation to open: the free-message thread when one person sent both kinds and
	 * its URI is known, or when there are only free messages; the SMS thread when there are only
	 * SMS; otherwise null. Example: 2 free messages and 3 SMS from different senders give null, so
	 * the home overview opens. Both class arguments must be non-null.
	 */
	private static void setContentIntent(Context context, NewMessageNotificationBuilder notificationBuilder, final Class<? extends MessageThreadLibActivity> messageThreadClass, final Class<? extends HomeOverviewLibActivity> homeoverViewClass ) {
		if (messageThreadClass == null || homeoverViewClass == null) {
			throw new IllegalArgumentException("messageThreadClass and homeoverViewClass must be set");
		}
		
		// Create the Intent and the TaskStackBuilder so we go straight into the
		// conversation with the new message notification
		final Uri conversationUri;
		if ( 
				(notificationBuilder.getRecentSenderEqualsFmAndSms() && notificationBuilder.getFreeMessageConversationUri() != null)
				|| (notificationBuilder.getNumberFreemessge() > 0 && notificationBuilder.getNumberSms() == 0)) {
			conversationUri = notificationBuilder.getFreeMessageConversationUri();
		} else if (notificationBuilder.getNumberFreemessge() == 0 && notificationBuilder.getNumberSms() > 0) {
			conversationUri = notificationBuilder.getSmsConversationUri();
		} else {
			conversationUri = null;
		}

		Log.d(TAG, "contentIntent: uri=" + conversationUri);
		PendingIntent contentIntent = buildNotificationIntent(context, conversationUri, messageThreadClass, homeoverViewClass);
		notificationBuilder.setContentIntent(contentIntent);
	}

	/**
	 * Returns a PendingIntent to the message thread only if the URI resolves to a thread with at
	 * least one message; any other case (null URI, unknown MIME type, empty thread) opens the home
	 * overview.
	 */
	private static PendingIntent buildNotificationIntent(Context context, Uri conversationUri, final Class<? extends MessageThreadLibActivity> messageThreadClass, final Class<? extends HomeOverviewLibActivity> homeoverViewClass) {
		PendingIntent contentIntent = null;
		Intent notificationIntent = null;
		if (conversationUri != null) {
			ContentResolver resolver = context.getContentResolver();
			// -1 means unknown; it stays so for an unrecognised MIME type and then leads to the
			// home intent.
			int messageCount = -1;
			String uriType = resolver.getType(conversationUri);
			if (FreeMessageProvider.CONTENT_TYPE_THREAD.equals(uriType)) {
				final Cursor cur = resolver.query(conversationUri , FreeMessageProvider.PROJECTION_COUNT_THREAD_MESSAGES, null, null, null);
				if (cur != null) {
					try {
						// An empty cursor leaves the count at -1, so an empty free-message thread
						// opens the home overview rather than an empty conversation.
						if (cur.moveToFirst()) {
							messageCount = cur.getInt(cur.getColumnIndex("message_count"));
						}
					} finally {
						cur.close();
					}
				}
				Log.d(TAG, "messageCount local " + messageCount);
			} else if ("vnd.android.cursor.item/sms-chat".equals(uriType)) {
				messageCount = 1;
			} else if ("vnd.android-dir/mms-sms".equals(uriType)) {
				// TODO how to get real message count
				messageCount = 1;
			}

			if (messageCount > 0) {
				// Build it with TaskStackBuilder as this handles navigation properly.
				 TaskStackBuilder tsb = TaskStackBuilder.create(context);
				 if (messageThreadClass != null) {
					 // Adds the thread activity's declared parents so Back from the opened
					 // conversation goes up through them rather than leaving the app.
					 tsb.addParentStack(messageThreadClass);
				 }
				notificationIntent = new Intent(context, messageThreadClass);
				notificationIntent.setData(conversationUri);
				tsb.addNextIntent(notificationIntent);
				// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier matching pending
				// intent, so only the newest one can fire.
				contentIntent = tsb.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
			}
		}
		
		// Null here covers every case where no thread intent was built above.
		if (notificationIntent == null) {
			Intent homeIntent = new Intent(context, homeoverViewClass);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			contentIntent = PendingIntent.getActivity(context, 0, homeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		
		return contentIntent;
	}	

	/**
	 * Refresh variant: uses only stored free-message values plus current SMS counts, and
	 * setOnlyAlertOnce keeps an already showing notification from sounding again.
	 */
	public static boolean updateNotifyNewMessages(Context context, final Class<? extends MessageThreadLibActivity> messageThreadClass, final Class<? extends HomeOverviewLibActivity> homeoverViewClass ) {
		NewMessageNotificationBuilder notificationBuilder = getNewMessageNotificationBuilder(context);
		notificationBuilder.setOnlyAlertOnce(true);
		setSmsUnreadValues(context, notificationBuilder);
		return notifyNewMessages(context, notificationBuilder, messageThreadClass, homeoverViewClass);
	}

	/**
	 * Same as the refresh variant but alerts again when the notification is updated.
	 */
	public static boolean notifyNewMessages(Context context, final Class<? extends MessageThreadLibActivity> messageThreadClass, final Class<? extends HomeOverviewLibActivity> homeoverViewClass) {
		Log.d(TAG, "notifyNewMessages");
		NewMessageNotificationBuilder notificationBuilder = getNewMessageNotificationBuilder(context);
		setSmsUnreadValues(context, notificationBuilder);
		return notifyNewMessages(context, notificationBuilder, messageThreadClass, homeoverViewClass);
	}

	public static boolean notifyNewMessages(Context context, int newFreemessageCount, String recentFreeMessageSenderNumber, Uri conversationUri, final Class<? extends MessageThreadLibActivity> messageThreadClass, final Class<? extends HomeOverviewLibActivity> homeoverViewClass) {
		Log.d(TAG, "notifyNewMessages FREE");
		// A single-sender call always reports one distinct free-message sender.
		return notifyNewMessages(context, newFreemessageCount, 1, recentFreeMessageSenderNumber, conversationUri, messageThreadClass, homeoverViewClass);
	}

	/**
	 * Overrides the stored free-message values with the caller's. Negative counts become 0, and a
	 * distinctSenderCount of 0 or less keeps the stored sender count; a count of -3 becomes 0 and
	 * the private method then zeroes the sender count too.
	 */
	public static boolean notifyNewMessages(Context context, int newFreemessageCount, int distinctSenderCount, String recentFreeMessageSenderNumber, Uri conversationUri, final Class<? extends MessageThreadLibActivity> messageThreadClass, final Class<? extends HomeOverviewLibActivity> homeoverViewClass) {
		NewMessageNotificationBuilder notificationBuilder = getNewMessageNotificationBuilder(context);
		notificationBuilder.setNumberFreemessge(Math.max(0, newFreemessageCount));
		if (distinctSenderCount > 0) {
			notificationBuilder.setNumberOfDistinctFreeMessageSender(distinctSenderCount);
		}
		notificationBuilder.setFreeMessageConversationUri(conversationUri)
			.setRecentFreeMessageSenderNumber(recentFreeMessageSenderNumber);
		setSmsUnreadValues(context, notificationBuilder);
		return notifyNewMessages(context, notificationBuilder, messageThreadClass, homeoverViewClass);
	}

	/**
	 * Central posting step. If the builder has nothing meaningful to show, stored state is
	 * cleared, the notification is cancelled and false is returned; otherwise true.
	 */
	private static boolean notifyNewMessages(Context context, NewMessageNotificationBuilder notificationBuilder, final Class<? extends MessageThreadLibActivity> messageThreadClass, final Class<? extends HomeOverviewLibActivity> homeoverViewClass) {
		boolean result = true;
		// Keeps a stale stored sender count from claiming a sender when no free messages remain.
		if (notificationBuilder.getNumberFreemessge() == 0) {
			notificationBuilder.setNumberOfDistinctFreeMessageSender(0);
		}
		final int distinctFreeMessageSender = notificationBuilder.getNumberOfDistinctFreeMessageSender();
		final int distinctSmsSender = notificationBuilder.getNumberOfDistinctSmsSender();

		if (notificationBuilder.isMeaningful()) {
			// A name and photo are resolved only when exactly one person is involved: one
			// free-message sender and no SMS, no free messages and one SMS sender, or one of each
			// whose numbers match.
			if (distinctFreeMessageSender == 1 && distinctSmsSender == 0) {
				setRecentSenderByNumber(context, notificationBuilder, notificationBuilder.getRecentFreeMessageSenderNumber());
			} else if (distinctFreeMessageSender == 0 && distinctSmsSender == 1) {
				setRecentSenderByNumber(context, notificationBuilder, notificationBuilder.getRecentSmsSenderNumber());
			} else if (distinctFreeMessageSender == 1 && distinctSmsSender == 1) {
				final String fmNum = notificationBuilder.getRecentFreeMessageSenderNumber();
				final String smsNum = notificationBuilder.getRecentSmsSenderNumber();
				PhoneNumberUtil.MatchType numberMatch = PhoneNumberUtil.getInstance().isNumberMatch(fmNum, smsNum);
				// Exact, national-number and short national-number matches count as the same
				// person; any other result leaves the sender name unset.
				switch (numberMatch) {
				case EXACT_MATCH:
				case SHORT_NSN_MATCH:
				case NSN_MATCH:
					notificationBuilder.setRecentSenderEqualsFmAndSms(true);
					setRecentSenderByNumber(context, notificationBuilder, fmNum);
					break;
				default:
					break;
				}
			}

			// Must run after the match flag above is set, because setContentIntent reads it to
			// choose the free-message thread.
			setContentIntent(context, notificationBuilder, messageThreadClass, homeoverViewClass);

			final SharedPreferences prefs = PreferencesHelper.get(context, PREFERENCES);
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			prefsEdit.putInt(FM_COUNT_NEW, notificationBuilder.getNumberFreemessge());
			prefsEdit.putInt(FM_COUNT_DISTINCT_SENDER, distinctFreeMessageSender);
			prefsEdit.putString(FM_RECENT_SENDER_NUMBER, notificationBuilder.getRecentFreeMessageSenderNumber());
			// The URI is written only when present, so a URI stored earlier survives a call that
			// has none.
			if (notificationBuilder.getFreeMessageConversationUri() != null) {
				prefsEdit.putString(FM_CONVERSATION_URI, notificationBuilder.getFreeMessageConversationUri().toString());
			}
			// commit() writes synchronously, so the next call in getNewMessageNotificationBuilder
			// sees these values.
			prefsEdit.commit();

			// The fixed id makes each call replace the single new-message notification rather than
			// add another.
			NotificationHelper.notify(context, notificationBuilder, R.id.notification_id_new_messages);
		} else {
			cancelNewMessages(context);
			result = false;
		}
		return result;
	}

	/**
	 * call cancel later in an extra thread
	 */
	public static void cancelNewMessages(final Context context) {
		// Stored state is cleared synchronously first so the next notifyNewMessages call starts
		// from zero; the cancel itself runs on a new thread after about one second, or at once if
		// that thread is interrupted.
		PreferencesHelper.get(context, PREFERENCES).edit()
			.remove(FM_COUNT_DISTINCT_SENDER)
			.remove(FM_COUNT_NEW)
			.remove(FM_RECENT_SENDER_NUMBER)
			.remove(FM_CONVERSATION_URI)
			.commit();
		new Thread(new Runnable() {
			public void run () {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				NotificationHelper.cancel(context, R.id.notification_id_new_messages);
			}
		}).start();
	}
	
	public static void cancel(Context context, int notificationID) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notificationID);
	}

	public static void notify(Context context, NotificationBuilder notificationBuilder, int notificationID) {
		// The cast selects the NotificationCompat.Builder overload; without it this method would
		// call itself.
		notify(context, (NotificationCompat.Builder) notificationBuilder, notificationID);
	}
	
	public static void notify(Context context, NotificationCompat.Builder notificationBuilder, int notificationID) {
		notify(context, notificationBuilder, null, notificationID);
	}
	
	/**
	 * A null tag leaves the id alone to identify the notification; a non-null tag lets several
	 * notifications share one id.
	 */
	public static void notify(Context context, NotificationCompat.Builder notificationBuilder, String notificationTag, int notificationID) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notificationTag, notificationID, notificationBuilder.build());
	}

	@TargetApi(11)
	public static Bitmap scaleContactPhoto(Resources res, final Bitmap photo) {
		Bitmap icon = photo;
		// Below API 11 or for a null photo the input is returned unchanged; if the large-icon
		// dimension resources are missing, the unscaled photo is returned as well.
		if (photo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
				int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
				// Passing false skips bilinear filtering when scaling to the system's large-icon
				// size.
				icon = Bitmap.createScaledBitmap(photo, width, height, false);
			} catch (Resources.NotFoundException resName) {
			}
		}
		return icon;
	}

	/**
	 * Returns null when the URI cannot be opened or read, or when the stream does not decode to a
	 * bitmap, which scaleContactPhoto passes through unchanged.
	 */
	public static Bitmap getContactPhoto(final Context context, Uri contactPhotoUri) {
		Bitmap photo = null;
		try {
			InputStream is = context.getContentResolver().openInputStream(contactPhotoUri);
			photo = scaleContactPhoto(context.getResources(), BitmapFactory.decodeStream(is));
			is.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return photo;
	}

	public static void notifyNewMms(Context context, long threadId, final Class<? extends MessageThreadLibActivity> messageThreadClass, final Class<? extends HomeOverviewLibActivity> homeoverViewClass) {
		ContentResolver resolver = context.getContentResolver();
		String senderNumber = SMSContentProviderHelper.getSenderFromThread(resolver, threadId);
		Log.d(TAG, "notify new mms " + threadId + " from " + senderNumber);
		try {
			// The raw sender number is replaced by the contact's display name when the number
			// parses, otherwise the number itself is shown.
			senderNumber = ContactsHelper.getContactByNumber(context, senderNumber).getDisplayName();
		} catch (NumberParseException e) {
			Log.d(TAG, "no contact for " + senderNumber);
		}

		// The thread URI goes through the same MIME-type check as new messages, so it opens the
		// conversation only for a recognised type and otherwise the home overview.
		Uri conversationUri = Uri.parse(SMSContentProviderHelper.CONTENT_URI_MMS_SMS_CONVERSATIONS + "/" + threadId);
		PendingIntent contentIntent = buildNotificationIntent(context, conversationUri, messageThreadClass, homeoverViewClass);

		NotificationBuilder builder = new NotificationBuilder(context);
		setDefaultOptions(context, builder);
		builder.setContentIntent(contentIntent)
			.setSmallIcon(NEW_MMS_OPT.smallIcon)
			.setContentText(context.getString(R.string.notif_newMms_from, senderNumber))
			.setContentTitle(context.getString(NEW_MMS_OPT.contentTitleString))
			.setAutoCancel(true)
			.setWhen(System.currentTimeMillis());
		// A separate id keeps the MMS notification apart from the new-message notification.
		notify(context, builder, R.id.notification_id_new_mms);
	}
	
	
	/**
	 * Posts one notification per error name under a shared id; tapping it opens the home overview
	 * with the error title and the full explanation as extras.
	 */
	public static void notifySmsSentServiceError(Context context, ServiceError error) {
		Log.w(TAG, "notifying service error: " + error);
		CharSequence msg = ServiceErrorFactory.getErrorTranslationWithBase(context, error, null);
		String ticker = context.getString(R.string.sendError);
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
		notification.setAutoCancel(true);
		notification.setSmallIcon(R.drawable.stat_sys_warning);
		notification.setOnlyAlertOnce(true);
		notification.setPriority(NotificationCompat.PRIORITY_HIGH);
		notification.setTicker(ticker);
		notification.setContentTitle(ticker);
		notification.setContentText(msg);
		notification.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
		Intent startIntent = new Intent(context, SmsLibApplication.getInstance().getActivityImplRouter().getHomeOverviewClass());
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startIntent.setAction(HomeOverviewLibActivity.ACTION_SHOW_SERVICE_ERROR_SEND_SMS);
		startIntent.putExtra(HomeOverviewLibActivity.EXTRA_SERIVCE_ERROR_TITLE, ticker);
		String title = context.getString(R.string.service_error_couldnt_send_sms);
		StringBuilder sb = new StringBuilder();
		// Message text is the title, a blank line and the translated error, followed by the
		// additional explanation after another blank line when there is one.
		sb.append(title).append("\n\n").append(msg);
		CharSequence addInfo = ServiceErrorFactory.getErrorAdditionalExplanation(context, error, 1);
		if (addInfo != null) {
			sb.append("\n\n").append(addInfo);
		}
		startIntent.putExtra(HomeOverviewLibActivity.EXTRA_SERIVCE_ERROR_MESSAGE, sb.toString());
		// Using the error's hash as request code with FLAG_UPDATE_CURRENT keeps separate pending
		// intents for different errors and refreshes the extras when the same error repeats.
		PendingIntent pi = PendingIntent.getActivity(context, error.hashCode(), startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setContentIntent(pi);
		// The error name as tag lets notifications for different errors stand side by side, while
		// a repeated error replaces its own.
		NotificationHelper.notify(context, notification, error.name, R.id.notification_id_sending_sms_not_possible);
	}

}
