package app.sms.ui;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import app.data.model.Sms;
import app.data.model.SmsMultiRecipients;
import app.messaging.notify.AppLogger;
import app.messaging.notify.SmsUtils;
import de.sydevia.mobile.android.smslib.services.sms.SmsSendService;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Sends a message from the phone through SmsManager. The radio's result comes back to this
 * receiver, which moves the message to sent or failed in the phone's store and announces it as the
 * web service does.
 */
public class DeviceSmsSender extends BroadcastReceiver implements MessageReceiver
{
	private static final String RECIPIENT = "DeviceSmsSender.recipient";

	/**
	 * A message due now can go out from the phone when the app may send SMS; a scheduled one needs
	 * the web service, which keeps it until its time.
	 */
	public static boolean canSend(Context context, SmsMultiRecipients message)
	{
		return message.getTimestamp() <= System.currentTimeMillis()
				&& SmsUtils.hasPermission(context, Manifest.permission.SEND_SMS);
	}

	@Override
	public void onMessage(Context context, SmsMultiRecipients message)
	{
		AppLogger.logDebug("DeviceSmsSender", "sending " + message.toString());
		long[] ids = message.getRecipientThreadIds();
		String[] addresses = message.getRecipientAddresses();
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> parts = smsManager.divideMessage(message.getName());
		for (int r = 0; r < addresses.length; r++)
		{
			Intent result = new Intent(context, DeviceSmsSender.class);
			result.putExtra(SmsSendService.sendSmsExtra, message);
			result.putExtra(RECIPIENT, addresses[r]);
			// Each recipient's result is asked for its last part only; its row id keeps pending
			// results apart.
			PendingIntent sentIntent = PendingIntent.getBroadcast(context, (int) ids[r], result,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(parts.size());
			for (int i = 1; i < parts.size(); i++)
			{
				sentIntents.add(null);
			}
			sentIntents.add(sentIntent);
			smsManager.sendMultipartTextMessage(addresses[r], null, parts, sentIntents, null);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		SmsMultiRecipients message = intent.getParcelableExtra(SmsSendService.sendSmsExtra);
		// The result is the one recipient's, so only that recipient's row is marked.
		message.getRecipients().keySet().retainAll(Collections.singleton(intent.getStringExtra(RECIPIENT)));
		long[] ids = message.getRecipientThreadIds();
		Sms.SmsType type = getResultCode() == Activity.RESULT_OK ? Sms.SmsType.SENT : Sms.SmsType.FAILED;
		message.setTypeAndUpdate(context, type);
		Intent sent = new Intent(AppConstants.getInstance().getSentAction());
		sent.putExtra("BROADCAST_SMS_MESSAGE_SENT.sentSmsId", ids);
		sent.putExtra("BROADCAST_SMS_MESSAGE_SENT.SmsType", type.getCode());
		context.sendBroadcast(sent, AppConstants.getInstance().getComponentAction(ComponentType.BROADCAST));
	}
}
