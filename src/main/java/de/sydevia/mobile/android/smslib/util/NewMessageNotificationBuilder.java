/*
 * Builds the notification for newly received messages of two kinds, SMS and free messages, using
 * resource ids supplied through Options. Callers set per-kind message counts, distinct-sender
 * counts and recent-sender data through fluent setters, then call build. build picks the ticker
 * and content text from plural resources according to those counts and attaches the sender's
 * contact photo when one loads. The two per-kind count setters keep the notification number equal
 * to their sum. isMeaningful lets a caller skip building when both counts are zero.
 */
package de.sydevia.mobile.android.smslib.util;

import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

public class NewMessageNotificationBuilder extends NotificationBuilder {
	/**
	 * Resource ids only; each quantity string is resolved with the count as both the plural
	 * quantity and its format argument.
	 */
	public static class Options {
		public int smallIcon;
		public int newSmsQuantitiyString;
		public int newFreeMessageQuantityString;
		public int newMessageQuantityString;
		public int multiSenderMessageQuantityString;
		public int singleSenderMessageString;
		public int contentTitleString;
	}

	private final Context context;
	private final Options options;
	private int numberOfDistinctSenderFm;
	private int numberOfDistinctSenderSms;
	private int numberOfFreeMessages;
	private int numberOfSms;
	/**
	 * When true, build uses the combined-count text and the single-sender branch regardless of the
	 * per-kind counts.
	 */
	private boolean recentSenderEqualsFmAndSms;
	private String recentSmsSenderNumber;
	private String recentFreemessageSenderNumber;
	private String recentSenderName;
	private Uri recentSenderPhotoUri;
	private Uri smsConversationUri;
	private Uri fmConversationUri;

	public NewMessageNotificationBuilder(Context context, Options options) {
		super(context);
		// Kept for resources and the photo lookup in build; the title below is still resolved with
		// the context that was passed in.
		this.context = context.getApplicationContext();
		this.options = options;
		setSmallIcon(this.options.smallIcon);
		setContentTitle(context.getString(this.options.contentTitleString));
	}

	@Override
	public NewMessageNotificationBuilder setWhen(long when) {
		super.setWhen(when);
		return this;
	}

	@Override
	public NewMessageNotificationBuilder setAutoCancel(boolean autoCancel) {
		super.setAutoCancel(autoCancel);
		return this;
	}

	@Override
	public NewMessageNotificationBuilder setOnlyAlertOnce(boolean onlyAlertOnce) {
		super.setOnlyAlertOnce(onlyAlertOnce);
		return this;
	}
	
	/**
	 * Sets the number directly; a later setNumberSms or setNumberFreemessge overwrites it with the
	 * sum of both counts.
	 */
	@Override
	public NewMessageNotificationBuilder setNumber(int number) {
		super.setNumber(number);
		return this;
	}

	public NewMessageNotificationBuilder setNumberFreemessge(int number) {
		this.numberOfFreeMessages = number;
		// For example, setNumberSms(3) followed by setNumberFreemessge(2) leaves the notification
		// number at 5.
		super.setNumber(numberOfFreeMessages + numberOfSms);
		return this;
	}

	public int getNumberFreemessge() {
		return numberOfFreeMessages;
	}

	public NewMessageNotificationBuilder setNumberSms(int number) {
		this.numberOfSms = number;
		super.setNumber(numberOfFreeMessages + numberOfSms);
		return this;
	}

	public int getNumberSms() {
		return numberOfSms;
	}

	public NewMessageNotificationBuilder setNumberOfDistinctFreeMessageSender(int num) {
		this.numberOfDistinctSenderFm = num;
		return this;
	}

	public int getNumberOfDistinctFreeMessageSender() {
		return numberOfDistinctSenderFm;
	}

	public NewMessageNotificationBuilder setNumberOfDistinctSmsSender(int num) {
		this.numberOfDistinctSenderSms = num;
		return this;
	}
	
	public int getNumberOfDistinctSmsSender() {
		return numberOfDistinctSenderSms;
	}

	public NewMessageNotificationBuilder setRecentSenderEqualsFmAndSms(boolean state) {
		this.recentSenderEqualsFmAndSms = state;
		return this;
	}

	public boolean getRecentSenderEqualsFmAndSms() {
		return recentSenderEqualsFmAndSms;
	}

	public NewMessageNotificationBuilder setRecentSmsSenderNumber(String number) {
		this.recentSmsSenderNumber = number;
		return this;
	}

	public String getRecentSmsSenderNumber() {
		return recentSmsSenderNumber;
	}

	public NewMessageNotificationBuilder setRecentFreeMessageSenderNumber(String number) {
		this.recentFreemessageSenderNumber = number;
		return this;
	}

	public String getRecentFreeMessageSenderNumber() {
		return recentFreemessageSenderNumber;
	}

	public NewMessageNotificationBuilder setRecentSenderName(String name) {
		this.recentSenderName = name;
		return this;
	}

	public NewMessageNotificationBuilder setRecentSenderPhotoUri(Uri uri) {
		this.recentSenderPhotoUri = uri;
		return this;
	}

	public Uri getRecentSenderPhotoUri() {
		return recentSenderPhotoUri;
	}

	public NewMessageNotificationBuilder setSmsConversationUri(Uri smsConversationUri) {
		this.smsConversationUri = smsConversationUri;
		return this;
	}

	public Uri getSmsConversationUri() {
		return smsConversationUri;
	}
	
	
	public NewMessageNotificationBuilder setFreeMessageConversationUri(Uri fmConversationUri) {
		this.fmConversationUri = fmConversationUri;
		return this;
	}

	public Uri getFreeMessageConversationUri() {
		return fmConversationUri;
	}

	/**
	 * False only when both counts are zero or negative; distinct-sender counts and sender data are
	 * not considered.
	 */
	public boolean isMeaningful() {
		return numberOfSms > 0 || numberOfFreeMessages > 0;
	}

	@Override
	public Notification build() {
		Resources res = context.getResources();
		StringBuilder tickerText = new StringBuilder(48);
		// new message, sms received, fm received
		// combined count if both kinds were received or the recent sender sent both
		if ((numberOfSms > 0 && numberOfFreeMessages > 0) || recentSenderEqualsFmAndSms) {
			int number = numberOfSms + numberOfFreeMessages;
			tickerText.append(res.getQuantityString(options.newMessageQuantityString, number, number));
		} else if (numberOfSms == 0 && numberOfFreeMessages > 0) {
			// only free messages received
			tickerText.append(res.getQuantityString(options.newFreeMessageQuantityString, numberOfFreeMessages,
					numberOfFreeMessages));
		} else {
			// nothing else matches -> only sms received
			tickerText.append(res.getQuantityString(options.newSmsQuantitiyString, numberOfSms, numberOfSms));
		}

		// add the number of distinct senders of each received message type
		int distinctSender = 0;
		// Distinct senders are summed only for kinds that actually have messages; for example 0
		// free messages with 3 free-message senders plus 2 SMS from 1 sender gives 1, which takes
		// the single-sender branch.
		if (numberOfFreeMessages > 0)
			distinctSender += numberOfDistinctSenderFm;
		if (numberOfSms > 0)
			distinctSender += numberOfDistinctSenderSms;
		// message from one sender
		if (recentSenderEqualsFmAndSms || distinctSender == 1) {
			// Without a name the sender count is shown instead; with the flag set this can be 2
			// when the same person was counted once per kind.
			if (!TextUtils.isEmpty(recentSenderName)) {
				tickerText.append(res.getString(options.singleSenderMessageString, recentSenderName));
			} else {
				tickerText.append(res.getQuantityString(options.multiSenderMessageQuantityString, distinctSender,
						distinctSender));
			}
		} else {
			// message from multiple sender
			tickerText.append(res.getQuantityString(options.multiSenderMessageQuantityString, distinctSender,
					distinctSender));
		}
		// The same string serves as both ticker and content text.
		String text = tickerText.toString();
		setTicker(text);
		setContentText(text);
		// No large icon is set when the URI is null or NotificationHelper returns no bitmap.
		if (recentSenderPhotoUri != null) {
			// set the sender contact picture to the notification
			Bitmap bitmap = NotificationHelper.getContactPhoto(context, recentSenderPhotoUri);
			if (bitmap != null) {
				setLargeIcon(bitmap);
			}
		}
		return super.build();
	}
}
