package de.sydevia.mobile.android.smslib.model;

import android.os.Parcel;
import android.provider.BaseColumns;

/**
 * Holds messages.
 * 
 */
@SuppressWarnings("serial")
public abstract class AbstractExtendedMessage extends AbstractMessage implements BaseColumns 
{
	/** according to table field */
	public static final String KEY_ID = "_id";
	/** according to table field */
	public static final String KEY_FROM = "sender";
	/** according to table field */
	public static final String KEY_TO = "receiver";
	/** according to table field */
	public static final String KEY_BODY = "body";
	/** according to table field */
	public static final String KEY_SEND_TIMESTAMP = "send_timestamp";
	/** according to table field */
	public static final String KEY_SUBJECT = "subject";
	/** according to table field */
	public static final String KEY_MESSAGE_STATE = "message_state";
	
	/** The attachment of this message. Can be <code>null</code>. */
	public Attachment attachment;
	/**
	 * The (unique) ID of this message.
	 */
	public long id;
	/**
	 * The unique ID of this message in local databases.
	 */
	public long localId;

	/** The current state of this message. */
	public MessageStateType messageState;
	
	public String subject;

	/** {@link Parcelable} implementation. */
	protected AbstractExtendedMessage(Parcel in) {
		// Reads must follow the exact order of writeToParcel: superclass fields, id, localId,
		// subject, messageState. attachment is not part of the parcel.
		super(in);
		id = in.readLong();
		localId = in.readLong();
		subject = in.readString();
		messageState = in.readParcelable(MessageStateType.class.getClassLoader());
	}
	
	public AbstractExtendedMessage() {}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must stay in the same order as the Parcel constructor reads.
		super.writeToParcel(dest, flags);
		
		dest.writeLong(id);
		dest.writeLong(localId);
		dest.writeString(subject);
		dest.writeParcelable(messageState, flags);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((this.attachment == null) ? 0 : this.attachment.hashCode());
		// Folds the long into an int by XORing its high and low halves. For example, id = (1L <<
		// 32) | 5 gives 1 ^ 5 = 4.
		result = prime * result + (int) (this.id ^ (this.id >>> 32));
		result = prime * result + (int) (this.localId ^ (this.localId >>> 32));
		result = prime * result + ((this.messageState == null) ? 0 : this.messageState.hashCode());
		result = prime * result + ((this.subject != null) ? this.subject.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// The exact class must match, so two different subclasses never compare equal even when
		// their fields do.
		if (getClass() != obj.getClass()) {
			return false;
		}
		AbstractExtendedMessage other = (AbstractExtendedMessage) obj;
		if (this.attachment == null) {
			if (other.attachment != null) {
				return false;
			}
		} else if (!this.attachment.equals(other.attachment)) {
			return false;
		}
		if (this.id != other.id) {
			return false;
		}
		if (this.localId != other.localId) {
			return false;
		}
		if (this.messageState != other.messageState) {
			return false;
		}
		if (this.subject == null) {
			if (other.subject != null) {
				return false;
			}
		} else if (!this.subject.equals(other.subject)) {
			return false;
		}
		return true;
	}
}
