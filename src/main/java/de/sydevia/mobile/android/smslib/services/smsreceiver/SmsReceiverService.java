package de.sydevia.mobile.android.smslib.services.smsreceiver;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import app.sms.ui.AppConstants;
import app.sms.ui.ComponentType;

/**
 * Stores an SMS the phone delivered to this app (the default SMS app) in the phone's inbox, then
 * passes it on as the app's SMS-received broadcast, with its PDUs and its thread id. Works on its
 * own thread; every start ends with AbstractSmsReceiver.finishStartingService.
 */
public class SmsReceiverService extends Service {
	private HandlerThread thread;
	private Handler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		thread = new HandlerThread("SmsReceiverService");
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (intent != null) {
						handleSmsReceived(intent);
					}
				} finally {
					AbstractSmsReceiver.finishStartingService(SmsReceiverService.this, startId);
				}
			}
		});
		return START_NOT_STICKY;
	}

	private void handleSmsReceived(Intent intent) {
		SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (parts == null || parts.length == 0 || parts[0] == null) {
			return;
		}
		// The parts of a long SMS are joined in order into one message.
		StringBuilder body = new StringBuilder();
		for (SmsMessage part : parts) {
			body.append(part.getMessageBody());
		}
		ContentValues values = new ContentValues();
		values.put("address", parts[0].getOriginatingAddress());
		values.put("body", body.toString());
		values.put("date", System.currentTimeMillis());
		values.put("date_sent", parts[0].getTimestampMillis());
		values.put("read", 0);
		values.put("seen", 0);
		Uri uri = getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);

		long threadId = 0;
		Cursor cursor = uri == null ? null : getContentResolver().query(uri, new String[] { "thread_id" }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					threadId = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}

		Intent received = new Intent(AppConstants.getInstance().getSmsReceivedAction());
		received.putExtras(intent);
		received.putExtra("thread_id", threadId);
		sendBroadcast(received, AppConstants.getInstance().getComponentAction(ComponentType.BROADCAST));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		thread.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
