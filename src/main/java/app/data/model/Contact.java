package app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of a message: where it is (inbox, sent, outbox ...) and whether it is on its way. The int
 * codes are the Android SMS types and are stored and parcelled, so they must stay as they are.
 */
public enum Contact implements Parcelable {
	UNDEFINED(0), INBOX(1), SENT(2), DRAFT(3), OUTBOX(4), FAILED(5), QUEUED(6), SENDING(7);

	public static final Parcelable.Creator<Contact> CREATOR = new MessageStateCreator();

	public final int code;
	public final int value;

	private Contact(int code) {
		this.code = code;
		this.value = code;
	}

	/**
	 * An unknown code gives UNDEFINED.
	 */
	public static Contact fromCode(int code) {
		for (Contact s : values()) {
			if (s.code == code)
				return s;
		}
		return UNDEFINED;
	}

	public static Contact fromState(int state) {
		return fromCode(state);
	}

	public static Contact fromValue(int value) {
		return fromCode(value);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the code is written; MessageStateCreator maps it back through fromCode.
		dest.writeInt(code);
	}
}
