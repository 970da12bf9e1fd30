/*
 * Broadcast receiver that shows the instant message popup for an incoming SMS. It returns early
 * unless the app can read SMS and is the default SMS app, the popup preference is on (true by
 * default), a sender number and credentials are stored, and the intent has extras. It then joins
 * the message bodies into one text, looks up the stored message id, and starts
 * SMSInstantMessagePopupActivity with sender, contact name, text, timestamp and id. A wake lock is
 * held from after the permission checks until onReceive ends.
 */
package de.alritor.mobile.android.sms.services;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import app.messaging.notify.AppLogger;
import app.messaging.notify.CredentialLocker;
import app.messaging.notify.PrefsUtil;
import app.messaging.notify.SmsUtils;
import app.messaging.notify.WakeLockHelper;

import de.sydevia.mobile.android.smslib.provider.sms.SmsQueries;
import de.alritor.mobile.android.sms.activities.SMSInstantMessagePopupActivity;

public class BackgroundSMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.logVerbose("Mailportal BackgroundSMSReceiver", "On receive SMS/MMS notification");
        // These checks run before the wake lock is taken, so nothing needs releasing on this
        // return.
        if (!SmsUtils.hasPermission(context, Manifest.permission.READ_SMS) || !SmsUtils.isDefaultSmsApp(context.getApplicationContext())) {
            return;
        }

        // Every later return passes through finally, which releases the lock.
        WakeLockHelper.acquire(context);
        try {
            SharedPreferences prefs = PrefsUtil.defaultPrefs(context);
            Bundle bundle = intent.getExtras();
            // A missing preference counts as enabled.
            boolean instantMessageEnabled = prefs.getBoolean("smsPopupEnabled", true);
            if (!instantMessageEnabled) {
                return;
            }
            
            // senderNumber is written by the verification wizard step; without it, or without
            // stored credentials, no popup is shown.
            String ownerNumber = prefs.getString("senderNumber", null);
            if (ownerNumber == null || !CredentialLocker.hasCredentials(context)) {
                return;
            }
            
            if (bundle == null) {
                return;
            }

            Object[] smsExtras = (Object[]) bundle.get("pdus");

            String from = null;
            StringBuilder body = new StringBuilder();

            String contactName = null;
            long timestamp = -1;

            // Bodies of all PDUs are concatenated in order, which joins the parts of a multipart
            // SMS; sender, contact name and timestamp are overwritten on each pass, so the last
            // PDU's values are kept.
            for (int i = 0; i < smsExtras.length; i++) {
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) smsExtras[i]);
                from = sms.getOriginatingAddress();
                body.append(sms.getMessageBody());
                contactName = SmsQueries.getContactName(context, from);
                timestamp = sms.getTimestampMillis();

                AppLogger.logVerbose("Mailportal BackgroundSMSReceiver", "SMS FROM: " + from + ", TEXT: " + body);
                if (!TextUtils.isEmpty(from)) {
                    TextUtils.isEmpty(body);
                }
            }

            // Show instant message popup
            String text = body.toString();

            // Find smsID
            long smsId = SmsQueries.findMessageId(context.getContentResolver(), text, from, timestamp);

            // Single-top reuses a popup already on top; NEW_TASK is needed because a receiver
            // context has no activity task to start into.
            Intent popup = new Intent(context, SMSInstantMessagePopupActivity.class);
            popup.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Only a MIME type is set, with no data URI, whereas the free message popup also sets
            // a thread URI.
            popup.setType("vnd.android.cursor.item/sms-chat");

            popup.putExtra("SMSInstantMessagePopupActivity.FROM", from);
            popup.putExtra("SMSInstantMessagePopupActivity.FROM_CONTACT_NAME", contactName);
            popup.putExtra("SMSInstantMessagePopupActivity.TEXT", text);
            popup.putExtra("SMSInstantMessagePopupActivity.TIMESTAMP", timestamp);
            // The id comes from findMessageId with the joined text, the last sender and the last
            // timestamp.
            popup.putExtra("SMSInstantMessagePopupActivity.SMS_ID", smsId);

            context.startActivity(popup);
        }
        finally {
            WakeLockHelper.release();
        }
    }
}
