/*
 * Message states paired with the integer codes stored in the message_state column. They can be
 * looked up by code or by case-insensitive name, and they travel through a Parcel as their code.
 */
package de.sydevia.mobile.android.smslib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public enum MessageStateType implements Parcelable {
	UNDEFINED(0), INBOX(1), SENT(2), DRAFT(3), OUTBOX(4), FAILED(5), QUEUED(6), SENDING(7);
	
	public final int state;
	
	private MessageStateType(int state) {
		this.state = state;
	}
	
	/**
	 * Unknown codes fall back to UNDEFINED. fromState returns null instead, so 9 gives UNDEFINED
	 * here and null there.
	 */
	public static MessageStateType valueOf(int android_state) {
		for (MessageStateType s : values()) {
			if (s.state == android_state)
				return s;
		}
		return UNDEFINED;
	}
	
	/**
	 * Locale.US keeps the lowercasing independent of the device locale, so "Inbox" matches INBOX.
	 * Returns null when no name matches.
	 */
	public static MessageStateType fromString(String state) {
		for (MessageStateType s : values()) {
			String stateName = s.name().toLowerCase(Locale.US);
			String stateLookup = state.toLowerCase(Locale.US);
			if (stateName.compareTo(stateLookup) == 0)
				return s;
		}
		return null;
	}
	
	public static MessageStateType fromState(int state) {
		for (MessageStateType s : values()) {
			if (s.state == state)
				return s;
		}
		return null;
	}
	
	public static boolean isValid(String str) {
		return (fromString(str) != null);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.state);
	}
	
	public static final Parcelable.Creator<MessageStateType> CREATOR = new Parcelable.Creator<MessageStateType>() {
		public MessageStateType createFromParcel(Parcel source) {
			// An unknown code unparcels as null.
			return fromState(source.readInt());
		}
		public MessageStateType[] newArray(int size) {
			return new MessageStateType[size];
		}
	};
}
