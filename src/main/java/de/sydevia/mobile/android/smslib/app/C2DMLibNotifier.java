/*
 * Turns a push payload whose collapse key marks new messages into one status-bar notification.
 * onReceive loads the shared preferences into the settings field and then calls notifyNewMessages.
 * That method builds the text from the unfetched count and either the number of distinct senders
 * or the single recent sender's display name. Tapping opens the conversation screen when a thread
 * id can be derived and that thread holds messages, and the home overview otherwise. Subclasses
 * supply both activity classes, and every notification uses the same id, so a newer one replaces
 * the older.
 */
package de.sydevia.mobile.android.smslib.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.util.ContactsHelper;
import de.sydevia.mobile.android.smslib.util.NumberUtil;
import de.sydevia.mobile.android.smslib.util.StringUtils;

/**
 * This component receives "new messages" notifications and displays them to
 * the user.
 */
public abstract class C2DMLibNotifier extends BroadcastReceiver {

    private static final String TAG = "C2DMLibNotifier";

    /**
     * Assigned in onReceive before notifyNewMessages reads the sound and vibration preferences
     * from it, so it is only valid after onReceive has run.
     */
    private SharedPreferences settings;

    @Override
    public void onReceive(Context context, Intent intent) {
	Bundle extras = intent.getExtras();
	settings = context.getSharedPreferences("preferences", 0);

	String collapseKey = extras.getString("collapse_key");
	// Calling equals on the literal lets a missing collapse key fall through without an exception;
	// any other key shows nothing.
	if ("FreeMessage.newMessages".equals(collapseKey)) {
	    notifyNewMessages(context, extras);
	}
    }

    private void notifyNewMessages(final Context context, Bundle extras) {
	Resources res = context.getResources();

	StringBuilder tickerText = new StringBuilder();
	// A missing extra makes parseInt throw NumberFormatException just like a non-numeric one, so
	// the count stays -1 and -1 is still passed to the plural lookup below.
	int newMessageCount = -1;
	try {
	    newMessageCount = Integer.parseInt(extras.getString("unfetchedMessages"));
	}
	catch (NumberFormatException e) {
	}
	tickerText.append(res.getQuantityString(R.plurals.c2dm_newMessages, newMessageCount, newMessageCount));

	int numberOfDistinctSender = -1;
	try {
	    numberOfDistinctSender = Integer.parseInt(extras.getString("numberOfDistinctSender"));
	}
	catch (NumberFormatException e) {
	}

	String recentNumberID = null;
	long threadId = -1;

	// For example "3" appends the multi-sender text; "1", "0" or an unparseable value (-1) takes
	// the single-sender branch instead.
	if (numberOfDistinctSender > 1) {
	    tickerText.append(res.getQuantityString(R.plurals.c2dm_newMessagesFromSender, numberOfDistinctSender, numberOfDistinctSender));
	}
	else {
	    recentNumberID = extras.getString("recentSenderID");

	    if (recentNumberID != null) {
		recentNumberID = NumberUtil.getNumberAsE164(recentNumberID);

		if (ApplicationConstants.DEBUG_LOG_LEVEL_A) {
		    Log.i(TAG, "recentNumberID " + recentNumberID);
		}
		try {
		    // The thread id comes from the normalized number; if generateID throws, threadId stays
		    // -1 and the home screen becomes the tap target.
		    threadId = StringUtils.generateID(NumberUtil.normalizeNumber(recentNumberID));
		}
		catch (NumberFormatException e) {
		    if (ApplicationConstants.DEBUG_LOG_LEVEL_A) {
			Log.w(TAG, e);
		    }
		}
		String name = ContactsHelper.getDisplayNameByNumber(context, recentNumberID);
		// The sender text is appended directly after the count text, with no separator added here.
		tickerText.append(res.getString(R.string.c2dm_recentSender, name));
	    }
	}

	if (ApplicationConstants.DEBUG_LOG_LEVEL_A) {
	    Log.i(TAG, "threadId " + threadId);
	}

	CharSequence contentTitle = context.getString(R.string.c2dm_newMessages_title);
	CharSequence contentText = tickerText;

	// Build the task stack for the conversation screen
	TaskStackBuilder tsb = TaskStackBuilder.create(context);

	Intent notificationIntent = null;
	PendingIntent contentIntent = null;

	if (threadId != -1) {
	    Uri conversationUri = ContentUris.withAppendedId(FreeMessageProvider.CONTENT_URI_THREAD, threadId);

	    // Asks the provider how many messages the derived thread holds; a null cursor leaves count
	    // at -1.
	    Cursor cur = context.getContentResolver().query(conversationUri, FreeMessageProvider.PROJECTION_COUNT_THREAD_MESSAGES, null, null, null);
	    int count = -1;
	    if (cur != null) {
		try {
		    if (cur.moveToFirst()) {
			// getColumnIndexOrThrow throws IllegalArgumentException when the column is absent,
			// which is caught so count stays -1.
			int idx = cur.getColumnIndexOrThrow("message_count");
			count = cur.getInt(idx);
		    }
		}
		catch (IllegalArgumentException e) {
		    if (ApplicationConstants.DEBUG_LOG_LEVEL_A) {
			Log.w(TAG, e);
		    }
		}
		finally {
		    // Closed in finally so the cursor is released even when the column lookup fails.
		    cur.close();
		}
	    }
	    if (ApplicationConstants.DEBUG_LOG_LEVEL_A) {
		Log.i(TAG, "messageCount " + count);
	    }

	    // Only a thread with at least one message opens the conversation; 0 or -1 falls back to
	    // the home overview.
	    if (count > 0) {
		// Adds the conversation activity's declared parent activities, so Back from it leads to
		// them instead of leaving the app.
		tsb.addParentStack(getMessageThreadClass());

		notificationIntent = new Intent(context, getMessageThreadClass());
		notificationIntent.setData(conversationUri);
		notificationIntent.putExtra("IReceiverInfo.NUMBERS", new String[] { recentNumberID });
		notificationIntent.putExtra(MessageThreadLibActivity.EXTRA_FETCH_NEW_MESSAGES, true);

		tsb.addNextIntent(notificationIntent);

		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the new
		// number and extras are used.
		contentIntent = tsb.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
	    }
	}

	if (notificationIntent == null) {
	    notificationIntent = new Intent(context, getHomeoverviewClass());
	    // NEW_TASK is needed because the activity is started from outside an activity context;
	    // SINGLE_TOP reuses an instance already on top.
	    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

	    contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
	notification.setSmallIcon(R.drawable.icon_notification);
	notification.setTicker(tickerText);
	notification.setWhen(System.currentTimeMillis());

	String sound = settings.getString("sound_conversation_closed", "");
	// The empty default and the value "silent" both mean no sound; any other value is parsed as a
	// sound URI.
	if (!TextUtils.isEmpty(sound) && !sound.equals("silent")) {
	    notification.setSound(Uri.parse(sound), AudioManager.STREAM_NOTIFICATION);
	}
	if (settings.getBoolean("vibration", false)) {
	    // Waits 0 ms, then vibrates for 150 ms.
	    notification.setVibrate(new long[] { 0, 150 });
	}

	notification.setContentTitle(contentTitle);
	notification.setContentText(contentText);
	notification.setContentIntent(contentIntent);
	notification.setAutoCancel(true);
	Notification notif = null;
	// The badge number is set only for a positive count, both through the builder and on the built
	// notification.
	if (newMessageCount > 0) {
	    notification.setNumber(newMessageCount);
	    notif = notification.build();
	    notif.number = newMessageCount;
	}
	else {
	    notif = notification.build();
	}
	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	notificationManager.notify(ApplicationConstants.C2DM_NEW_MESSAGES_NOTIFICATION_ID, notif);

    }

    /**
     * Activity opened when no conversation can be targeted.
     */
    protected abstract Class<? extends HomeOverviewLibActivity> getHomeoverviewClass();

    protected abstract Class<? extends MessageThreadLibActivity> getMessageThreadClass();
}
