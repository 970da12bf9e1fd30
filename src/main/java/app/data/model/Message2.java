package app.data.model;

import android.os.Parcel;
import android.provider.BaseColumns;

/**
 * An abstract base class for all messages implementations.
 */
public abstract class Message2 extends BaseModel implements BaseColumns {

	public Message2() {
	}

	protected Message2(Parcel source) {
		super(source);

		// The read order must match writeToParcel: BaseModel fields first, then sentTime,
		// receivedTime, address, contact and attachment.
		this.sentTime = source.readLong();
		this.receivedTime = source.readLong();
		this.address = source.readString();
		this.contact = (Contact) source.readParcelable(Contact.class.getClassLoader());
		this.attachment = (Attachment) source.readValue(Attachment.class.getClassLoader());
	}

	/**
	 * The Mime-Attachment.
	 */
	public Attachment attachment;

	/**
	 * The time this message was sent.
	 */
	public long sentTime;

	/**
	 * The time this message was received.
	 */
	public long receivedTime;

	/**
	 * The address of the message.
	 */
	public String address;

	/**
	 * The contact of this message.
	 */
	public Contact contact;

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!super.equals(o))
			return false;
		// super.equals has already rejected null, so getClass is safe here. Different subclasses
		// are never equal.
		if (getClass() != o.getClass())
			return false;
		Message2 other = (Message2) o;
		if (attachment == null) {
			if (other.attachment != null)
				return false;
		} else if (!attachment.equals(other.attachment))
			return false;
		if (sentTime != other.sentTime)
			return false;
		if (receivedTime != other.receivedTime)
			return false;
		// Contacts are compared by reference, not by equals, so two equal but distinct Contact
		// objects make the messages unequal.
		if (contact != other.contact)
			return false;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((attachment == null) ? 0 : attachment.hashCode());
		// Folds the 64-bit time into an int by XOR of its halves. For example, 2^32+5 gives 1^5 =
		// 4.
		result = prime * result + (int) (sentTime ^ (sentTime >>> 32));
		result = prime * result + (int) (receivedTime ^ (receivedTime >>> 32));
		result = prime * result + ((contact == null) ? 0 : contact.hashCode());
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		return result;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		// Must stay in the same order as the Parcel constructor reads.
		dest.writeLong(sentTime);
		dest.writeLong(receivedTime);
		dest.writeString(address);
		dest.writeParcelable(contact, flags);
		dest.writeValue(attachment);
	}

}
