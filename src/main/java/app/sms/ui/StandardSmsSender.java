/*
 * Hands an outgoing message to the right sending path. Messages marked as from me are moved to the
 * outbox, a permission-guarded sending broadcast is sent and the background outbox service is
 * started. Any other message is marked as sending and passed as an extra to the SMS send service.
 */
package app.sms.ui;

import android.content.Context;
import android.content.Intent;

import app.data.model.Sms;
import app.data.model.SmsMultiRecipients;
import app.messaging.notify.AppLogger;
import de.sydevia.mobile.android.smslib.services.BackgroundActivityService;
import de.sydevia.mobile.android.smslib.services.sms.SmsSendService;

public class StandardSmsSender implements MessageReceiver
{
	@Override
	public void onMessage(Context context, SmsMultiRecipients message)
	{
		AppLogger.logDebug("StandartSmsMessageSender", "sending " + message.toString());
		if (message.isFromMe())
		{
			//this message does not need to be send via SendSmsService
			message.setTypeAndUpdate(context, Sms.SmsType.OUTBOX);
			// The second argument is the receiver permission, so only holders of that component
			// permission get the broadcast.
			context.sendBroadcast(new Intent(AppConstants.getInstance().getSendingAction()), AppConstants.getInstance().getComponentAction(ComponentType.BROADCAST));
			context.startService(new Intent(BackgroundActivityService.sendOutboxAction));
		}
		else
		{
			message.setTypeAndUpdate(context, Sms.SmsType.SENDING);
			Intent intent = new Intent(SmsSendService.sendSmsAction);
			intent.putExtra(SmsSendService.sendSmsExtra, message);
			context.startService(intent);
		}
	}

}
