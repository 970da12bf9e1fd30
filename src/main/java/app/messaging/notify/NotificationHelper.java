package app.messaging.notify;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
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
import android.os.Vibrator;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import app.contacts.Contact;
import app.resources2.DrawableIds;
import app.resources2.StringIds;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.sms.ui.AppConstants;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SmsQueries;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Posts and clears the app's notifications: one for new SMS and free messages together, one per
 * new MMS and one per send error. Also plays the conversation sound.
 */
public final class NotificationHelper
{
	private static final String PREFERENCES = "notifications";
	private static final String FM_COUNT_NEW = "fmCountNew";
	private static final String FM_COUNT_DISTINCT_SENDER = "fmCountDistinctSender";
	private static final String FM_RECENT_SENDER_NUMBER = "fmRecentSender";
	private static final String FM_CONVERSATION_URI = "fmConversationUri";

	/**
	 * Free messages are the builder's old count, unread SMS its new count; the extra counts are
	 * their distinct senders.
	 */
	private static final MessageNotificationBuilder.ResIds NEW_MESSAGE_RES = new MessageNotificationBuilder.ResIds();

	static
	{
		NEW_MESSAGE_RES.titleRes = StringResources.notif_newMessages_title;
		NEW_MESSAGE_RES.iconRes = DrawableIds.icon_notification;
		NEW_MESSAGE_RES.formatRes = StringResources.notif_newMessgeRecentSender;
		NEW_MESSAGE_RES.quantityRes = StringIds.notif_newMessagesFromSender;
		NEW_MESSAGE_RES.quantityZeroRes = StringIds.notif_newFreeMessages;
		NEW_MESSAGE_RES.quantityOneRes = StringIds.notif_newSms;
		NEW_MESSAGE_RES.quantityManyRes = StringIds.notif_newMessages;
	}

	/**
	 * Players still sounding; each one removes itself when it completes.
	 */
	static final Set<MediaPlayer> activePlayers = new HashSet<MediaPlayer>();

	private NotificationHelper()
	{
	}

	public static void playConversationSound(Context context)
	{
		String sound = PrefsUtil.defaultPrefs(context).getString("sound_conversation_open", "");
		if (!TextUtils.isEmpty(sound) && !sound.equals("silent"))
		{
			playSound(context, Uri.parse(sound));
		}
	}

	/**
	 * Plays only in normal ringer mode, and vibrates there if the setting asks for it; in vibrate
	 * mode it only vibrates.
	 */
	private static void playSound(Context context, Uri sound)
	{
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		boolean vibrate = PrefsUtil.defaultPrefs(context).getBoolean("vibration", false);
		switch (am.getRingerMode())
		{
			case AudioManager.RINGER_MODE_NORMAL:
				MediaPlayer player = null;
				try
				{
					player = new MediaPlayer();
					activePlayers.add(player);
					player.setLooping(false);
					player.setOnCompletionListener(new PlayerCompletionListener());
					player.setDataSource(context, sound);
					player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					player.prepare();
					player.start();
				} catch (IOException | RuntimeException e)
				{
					AppLogger.logInfoWithError("NotificationHelper", e);
					if (player != null)
					{
						activePlayers.remove(player);
						player.release();
					}
				}
				if (vibrate)
				{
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

	private static void vibrate(Context context)
	{
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(AppConstants.getInstance().getVibratePattern(), -1);
	}

	private static void setDefaultOptions(Context context, NotificationCompat.Builder builder)
	{
		SharedPreferences prefs = PrefsUtil.defaultPrefs(context);
		String sound = prefs.getString("sound_conversation_open", "");
		if (!TextUtils.isEmpty(sound) && !sound.equals("silent"))
		{
			builder.setSound(Uri.parse(sound), AudioManager.STREAM_NOTIFICATION);
		}
		if (prefs.getBoolean("vibration", false))
		{
			builder.setVibrate(AppConstants.getInstance().getVibratePattern());
		}
	}

	/**
	 * Shows the unread SMS together with the free messages counted before.
	 *
	 * @return false if there is nothing to show; the notification is then cleared
	 */
	public static boolean notifyNewMessages(Context context, Class<? extends Activity> threadClass,
			Class<? extends Activity> homeClass)
	{
		SharedPreferences prefs = PrefsUtil.namedPrefs(context, PREFERENCES);
		String fmUri = prefs.getString(FM_CONVERSATION_URI, null);
		return notifyNewMessages(context, prefs.getInt(FM_COUNT_NEW, 0), prefs.getInt(FM_COUNT_DISTINCT_SENDER, 0),
				prefs.getString(FM_RECENT_SENDER_NUMBER, ""), fmUri != null ? Uri.parse(fmUri) : null, threadClass, homeClass);
	}

	/**
	 * Shows newCount free messages from one sender together with the unread SMS. The counts are
	 * kept, so the next SMS notification still includes them.
	 *
	 * @return false if there is nothing to show; the notification is then cleared
	 */
	public static boolean notifyNewFreeMessages(Context context, int newCount, String senderNumber, Uri conversationUri,
			Class<? extends Activity> threadClass, Class<? extends Activity> homeClass)
	{
		return notifyNewMessages(context, Math.max(0, newCount), 1, senderNumber, conversationUri, threadClass, homeClass);
	}

	private static boolean notifyNewMessages(Context context, int fmCount, int fmSenders, String fmSender, Uri fmUri,
			Class<? extends Activity> threadClass, Class<? extends Activity> homeClass)
	{
		MessageNotificationBuilder builder = new MessageNotificationBuilder(context, NEW_MESSAGE_RES);
		setDefaultOptions(context, builder);
		builder.setAutoCancel(true);
		builder.setWhen(System.currentTimeMillis());
		if (fmCount == 0)
		{
			fmSenders = 0;
		}
		builder.setOldCount(fmCount).setOldExtraCount(fmSenders);

		String smsSender = null;
		Uri smsUri = null;
		if (PrefsUtil.defaultPrefs(context).getBoolean("notifyNewSms", true))
		{
			ContentResolver resolver = context.getContentResolver();
			builder.setNewCount(SmsQueries.getUnreadCount(resolver));
			builder.setNewExtraCount(SmsQueries.getUnreadSenderCount(resolver));
			if (builder.getNewExtraCount() == 1)
			{
				smsSender = SmsQueries.getSingleUnreadAddress(resolver);
				smsUri = SmsQueries.getThreadUriForAddress(resolver, smsSender);
			}
		}
		if (!builder.hasCount())
		{
			onActivityStarted(context);
			return false;
		}

		int smsSenders = builder.getNewExtraCount();
		if (fmSenders == 1 && smsSenders == 0)
		{
			setRecentSender(context, builder, fmSender);
		} else if (fmSenders == 0 && smsSenders == 1)
		{
			setRecentSender(context, builder, smsSender);
		} else if (fmSenders == 1 && smsSenders == 1 && fmSender != null && smsSender != null)
		{
			switch (PhoneNumberUtil.getInstance().isNumberMatch(fmSender, smsSender))
			{
				case EXACT_MATCH:
				case SHORT_NSN_MATCH:
				case NSN_MATCH:
					// one person wrote both kinds: the text names them and counts all together
					builder.setSilent(true);
					setRecentSender(context, builder, fmSender);
					break;
				default:
					break;
			}
		}

		// Opens the one conversation the messages belong to, else the home screen.
		Uri conversationUri = null;
		if ((builder.isSilent() && fmUri != null) || (fmCount > 0 && builder.getNewCount() == 0))
		{
			conversationUri = fmUri;
		} else if (fmCount == 0 && builder.getNewCount() > 0)
		{
			conversationUri = smsUri;
		}
		builder.setContentIntent(buildNotificationIntent(context, conversationUri, threadClass, homeClass));

		SharedPreferences.Editor edit = PrefsUtil.namedPrefs(context, PREFERENCES).edit();
		edit.putInt(FM_COUNT_NEW, fmCount);
		edit.putInt(FM_COUNT_DISTINCT_SENDER, fmSenders);
		edit.putString(FM_RECENT_SENDER_NUMBER, fmSender);
		if (fmUri != null)
		{
			edit.putString(FM_CONVERSATION_URI, fmUri.toString());
		}
		edit.commit();

		notify(context, builder, null, ViewIds.notification_id_new_messages);
		return true;
	}

	private static void setRecentSender(Context context, MessageNotificationBuilder builder, String number)
	{
		Contact contact = null;
		try
		{
			contact = ContactsHelper.getContactCipherInfo(context, number);
		} catch (NumberParseException e)
		{
			AppLogger.logVerbose("NotificationHelper", "no contact for " + number);
		}
		if (contact != null)
		{
			builder.setSenderName(contact.getDisplayName());
			builder.setLargeIconUri(contact.getPhotoUri());
		} else
		{
			builder.setSenderName(ContactsHelper.resolveDisplayName(context, number));
		}
	}

	/**
	 * Opens the conversation if it has messages, with its parents on the back stack; otherwise the
	 * home screen.
	 */
	private static PendingIntent buildNotificationIntent(Context context, Uri conversationUri,
			Class<? extends Activity> threadClass, Class<? extends Activity> homeClass)
	{
		if (conversationUri != null && hasMessages(context, conversationUri))
		{
			TaskStackBuilder stack = TaskStackBuilder.create(context);
			stack.addParentStack(threadClass);
			Intent intent = new Intent(context, threadClass);
			intent.setData(conversationUri);
			stack.addNextIntent(intent);
			return stack.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		Intent homeIntent = new Intent(context, homeClass);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(context, 0, homeIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private static boolean hasMessages(Context context, Uri conversationUri)
	{
		ContentResolver resolver = context.getContentResolver();
		String type = resolver.getType(conversationUri);
		if (FreeMessageProvider.threadItemType.equals(type))
		{
			Cursor cursor = resolver.query(conversationUri, FreeMessageProvider.countColumns, null, null, null);
			if (cursor != null)
			{
				try
				{
					return cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex("message_count")) > 0;
				} finally
				{
					cursor.close();
				}
			}
			return false;
		}
		return "vnd.android.cursor.item/sms-chat".equals(type) || "vnd.android-dir/mms-sms".equals(type);
	}

	public static void notifyNewMms(Context context, long threadId, Class<? extends Activity> threadClass,
			Class<? extends Activity> homeClass)
	{
		String sender = SmsQueries.getConversationAddress(context.getContentResolver(), threadId);
		AppLogger.logDebug("NotificationHelper", "notify new mms " + threadId + " from " + sender);
		sender = ContactsHelper.resolveDisplayName(context, sender);

		Uri conversationUri = ContentUris.withAppendedId(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, threadId);
		BaseNotificationBuilder builder = new BaseNotificationBuilder(context);
		setDefaultOptions(context, builder);
		builder.setContentIntent(buildNotificationIntent(context, conversationUri, threadClass, homeClass))
			.setSmallIcon(DrawableIds.icon_notification)
			.setContentText(context.getString(StringResources.notif_newMms_from, sender))
			.setContentTitle(context.getString(StringResources.notif_newMms_title))
			.setAutoCancel(true);
		builder.setWhen(System.currentTimeMillis());
		notify(context, builder, null, ViewIds.notification_id_new_mms);
	}

	/**
	 * One notification per error name; it opens the app.
	 */
	public static void notifySendError(Context context, ServiceError error)
	{
		AppLogger.logWarn("NotificationHelper", "notifying service error: " + error);
		CharSequence msg = ServiceErrorFactory.getErrorMessageWithDefault(context, error, null);
		String ticker = context.getString(StringResources.sendError);
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
		notification.setAutoCancel(true);
		notification.setSmallIcon(android.R.drawable.stat_sys_warning);
		notification.setOnlyAlertOnce(true);
		notification.setPriority(NotificationCompat.PRIORITY_HIGH);
		notification.setTicker(ticker);
		notification.setContentTitle(ticker);
		notification.setContentText(msg);
		notification.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
		Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (startIntent != null)
		{
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notification.setContentIntent(PendingIntent.getActivity(context, error.hashCode(), startIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		notify(context, notification, error.name, ViewIds.notification_id_sending_sms_not_possible);
	}

	/**
	 * A conversation came to the front: the free message counts are dropped and the new-message
	 * notification is cleared a second later, on another thread.
	 */
	public static void onActivityStarted(Context context)
	{
		PrefsUtil.namedPrefs(context, PREFERENCES).edit()
			.remove(FM_COUNT_DISTINCT_SENDER)
			.remove(FM_COUNT_NEW)
			.remove(FM_RECENT_SENDER_NUMBER)
			.remove(FM_CONVERSATION_URI)
			.commit();
		new Thread(new NewMessagesNotifier(context)).start();
	}

	public static void cancelNotification(Context context, int notificationId)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notificationId);
	}

	private static void notify(Context context, NotificationCompat.Builder builder, String tag, int notificationId)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(tag, notificationId, builder.build());
	}

	/**
	 * The picture scaled to the large notification icon, or null if it cannot be read.
	 */
	public static Bitmap loadBitmap(Context context, Uri uri)
	{
		try
		{
			InputStream is = context.getContentResolver().openInputStream(uri);
			try
			{
				Bitmap photo = BitmapFactory.decodeStream(is);
				if (photo == null)
				{
					return null;
				}
				Resources res = context.getResources();
				int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
				int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
				return Bitmap.createScaledBitmap(photo, width, height, false);
			} finally
			{
				if (is != null)
				{
					is.close();
				}
			}
		} catch (IOException e)
		{
			return null;
		}
	}
}
