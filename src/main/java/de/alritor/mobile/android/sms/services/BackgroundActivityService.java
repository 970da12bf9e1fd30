/*
 * Background service that turns an open-popup intent for a new free message into a popup and a
 * notification. onHandleIntent routes that action to openPopupForFreeMessage. That method reads
 * the thread URI, sender and unfetched count from the extras, may fetch one message synchronously
 * through fetchFreeMessage, starts SMSInstantMessagePopupActivity and then notifies.
 * fetchFreeMessage blocks on a latch that ServiceResponseCallback releases on a separate handler
 * thread, sharing the result through an AtomicReference. A wake lock is held across the popup work
 * and released in finally.
 */
package de.alritor.mobile.android.sms.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;

import app.sms.ui.AppConstants;
import app.data.model.BaseModel;
import app.data.model.FreeMessage;
import app.messaging.notify.AppLogger;
import app.messaging.notify.ContactsHelper;
import app.messaging.notify.NotificationHelper;
import app.messaging.notify.PrefsUtil;
import app.messaging.notify.WakeLockHelper;

import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageServiceHelper;
import de.alritor.mobile.android.sms.activities.HomeOverview;
import de.alritor.mobile.android.sms.activities.MessageThread;
import de.alritor.mobile.android.sms.activities.SMSInstantMessagePopupActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Opens the instant message popup for new free messages; all other intents are handled by the base service.
 */
public class BackgroundActivityService extends de.sydevia.mobile.android.smslib.services.BackgroundActivityService {

    /**
     * Action and extra keys built through AppConstants; senders of the open-popup intent must use
     * exactly these names for the extras read in openPopupForFreeMessage.
     */
    public static final String openPopupAction = AppConstants.getInstance().actionOf("BackgroundActivityService.OPEN_POPUP_FOR_FM");
    public static final String threadUriKey = AppConstants.getInstance().extraOf("BackgroundActivityService.THREAD_URI");
    public static final String senderNumberKey = AppConstants.getInstance().extraOf("BackgroundActivityService.SENDER_NUMBER");
    public static final String unfetchedMessagesKey = AppConstants.getInstance().extraOf("BackgroundActivityService.UNFETCHED_MESSAGES");

    /**
     * Synchronously fetches the first new Free Message by starting the Free Message Service.<br>
     * The number of new unfetched messages is reduced.
     *
     * @param context context to be used
     * @param prefs application's prefs
     * @param unfetchedMessages number of unfetched new messages
     * @return the first of the newly fetched free messages
     */
    private FreeMessage fetchFreeMessage(Context context, SharedPreferences prefs, final int unfetchedMessages) {
        // Counted down once by ServiceResponseCallback when a reply with the expected message code
        // arrives.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<FreeMessage> messageRef = new AtomicReference<FreeMessage>();
        // The reply is handled on its own looper thread because the calling thread blocks in await
        // and could not process it itself.
        final HandlerThread handlerThread = new HandlerThread("GCMNotifierFetchNewFreemessage");
        handlerThread.start();

        final Handler handler = new Handler(handlerThread.getLooper(), new ServiceResponseCallback(this, messageRef, latch));

        // Requests one message and passes max(0, unfetchedMessages - 1) as the remaining count;
        // for example, 3 passes 2 and 0 passes 0.
        FreeMessageServiceHelper.fetchNewMessagesWithCallback(context, prefs, new Messenger(handler), 1, Math.max(0, unfetchedMessages - 1), false);
        // wait for results
        try {
            WakeLockHelper.acquireForFetch(this);
            // If no reply arrives within 30 seconds, await simply returns and messageRef is still
            // null, so the method returns null.
            latch.await(30L, TimeUnit.SECONDS);
        }
        catch (final InterruptedException e) {
            AppLogger.logVerboseWithError("BackgroundActivityService", "Couldn't wait for service response", e);
        }

        // Stops the looper; a reply arriving after the timeout is no longer handled.
        handlerThread.quit();

        FreeMessage fm = messageRef.get();
        // A null reference yields null after logging; any stored message is returned unchanged.
        if (messageRef.get() == null) {
            AppLogger.logVerbose("BackgroundActivityService", "Freemessage is null");
            fm = null;
        }
        return fm;
    }

    /**
     * Opens the instant message popup for the given free message intent.
     *
     * @param intent the intent containing all necessary information
     */
    private void openPopupForFreeMessage(Intent intent) {
        // Held for the whole method and released in finally, including when reading the extras
        // throws.
        WakeLockHelper.acquire(this);
        try {
            final Uri threadUri = intent.getExtras().getParcelable(threadUriKey);
            final String senderNumber = intent.getExtras().getString(senderNumberKey);
            // getInt gives 0 when the extra is absent.
            final int unfetchedMessages = intent.getExtras().getInt(unfetchedMessagesKey);

            AppLogger.logVerbose("BackgroundActivityService", "About to open popup for new FM from " + senderNumber + " / unfetched Messages: " + unfetchedMessages);

            String messageText = null;
            BaseModel freeMessage;
            int unfetched = unfetchedMessages;
            SharedPreferences prefs = PrefsUtil.defaultPrefs(this);

            boolean failed = false;
            // A message is fetched only when isActive returns false. Otherwise the
            // popup opens without text and unfetched stays unchanged.
            boolean oldPopupDismissed = SMSInstantMessagePopupActivity.isActive();
            if (!oldPopupDismissed) {
                freeMessage = fetchFreeMessage(this, prefs, unfetchedMessages);

                if (freeMessage != null) {
                    messageText = freeMessage.getName();
                    // Counts the fetched message: for example, 3 unfetched become 2, and 0 stays 0
                    // because of the max.
                    int messages = unfetched - 1;
                    unfetched = Math.max(0, messages);

                    AppLogger.logVerbose("BackgroundActivityService", "new FM not null; message is " + (messageText == null ? "null" : messageText.length()));
                }
                else {
                    failed = true;
                }
            }

            AppLogger.logVerbose("BackgroundActivityService", "new FM; unfetched: " + unfetched);
            Intent popupIntent;
            // A failed fetch skips only the popup; the notification below still runs.
            if (!failed) {
                // The contact name is resolved for the popup extras only.
                String fromContactName = ContactsHelper.resolveDisplayName(this, senderNumber);

                popupIntent = new Intent(this, SMSInstantMessagePopupActivity.class);
                popupIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                popupIntent.putExtra("SMSInstantMessagePopupActivity.TEXT", messageText);
                popupIntent.putExtra("SMSInstantMessagePopupActivity.FROM", senderNumber);
                popupIntent.putExtra("SMSInstantMessagePopupActivity.FROM_CONTACT_NAME", fromContactName);
                popupIntent.putExtra("SMSInstantMessagePopupActivity.UNFETCHED_FM", unfetched);
                popupIntent.setDataAndType(threadUri, FreeMessageProvider.threadItemType);
                startActivity(popupIntent);
            }
            else {
                AppLogger.logVerbose("BackgroundActivityService", "Couldn't open popup.");
            }

            // Runs whether or not a popup was started, using the possibly reduced unfetched count.
            boolean messageNotification = NotificationHelper.notifyNewFreeMessages(this, unfetched, senderNumber, threadUri,
                    MessageThread.class, HomeOverview.class);

            // When notifyNewFreeMessages returns false, a conversation sound is played instead.
            if (!messageNotification) {
                NotificationHelper.playConversationSound(this);
            }
        }
        finally {
            WakeLockHelper.release();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // equals is called on the constant, so an intent with a null action goes to the base
        // service rather than failing.
        if (openPopupAction.equals(intent.getAction())) {
            openPopupForFreeMessage(intent);
        }
        else {
            // Let the base service handle all other intents.
            super.onHandleIntent(intent);
        }
    }

}
