package app.contacts;

import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Contact stores data from people stored in your personal contacts.
 *
 */
public class Contact implements Comparable<Contact>, Serializable {

	/**
	 * The copy below gets new email and phone lists but shares the PhoneNumber objects, and the
	 * photo URI is not copied.
	 */
	private final long mRawId;
	
	private ArrayList<String> mEmails;
	private ArrayList<PhoneNumber> mPhoneNumbers;
	private PhoneNumber mPrimaryPhone;
	private transient Uri mPhotoUri;
	private String mName;

	public Contact(long rawId) {
		mRawId = rawId;
	}
	/**
	 * Compares the display names. This comparator is used to sort contacts
	 * alphabetically
	 * 
	 * @param another
	 */
	public int compareTo(Contact another) {
		// A null argument compares as equal.
		if (another == null)
			return 0;
		if ((this.getDisplayName() == null) && (another.getDisplayName() == null)) {
			return 1;
		} else if ((this.getDisplayName() == null) && (another.getDisplayName() != null)) {
			return -1;
		} else if ((this.getDisplayName() != null) && (another.getDisplayName() == null)) {
			return 1;
		} else {
			return this.getDisplayName().compareToIgnoreCase(another.getDisplayName());
		}
	}


	/**
	 * A null or empty name falls back to the primary or first phone's international format, so
	 * sorting and display use the number instead, or to null without a phone.
	 */
	public String getDisplayName() {
		if (!TextUtils.isEmpty(mName)) 
			return mName;
		
		PhoneNumber phone = mPrimaryPhone != null ? mPrimaryPhone
				: (mPhoneNumbers == null || mPhoneNumbers.isEmpty() ? null : mPhoneNumbers.get(0));
		return phone == null ? null : phone.getInternationalFormat();
	}

	public void addPhoneNumber(PhoneNumber phoneNumber) {
		if (mPhoneNumbers == null)
			mPhoneNumbers = new ArrayList<PhoneNumber>(1);
		
		// Duplicates are detected with PhoneNumber.equals, so a matching number is kept only once.
		if (!mPhoneNumbers.contains(phoneNumber))
			mPhoneNumbers.add(phoneNumber);
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public void setEmails(ArrayList<String> emails) {
		if (mEmails == null) 
			mEmails = new ArrayList<String>(emails.size());
		
		// Clearing first makes this a replace, not an append; the elements go into this contact's
		// own list.
		mEmails.clear();
		mEmails.addAll(emails);
		
	}
	public Uri getPhotoUri() {
		return mPhotoUri;
	}

	public void setPrimaryPhone(PhoneNumber primaryPhone) {
		mPrimaryPhone = primaryPhone;
		
	}

	public void setPhotoUri(String photoUri) {
		// A null value leaves any earlier photo URI in place.
		if (photoUri != null) {
			mPhotoUri = Uri.parse(photoUri);
		}
		
	}

	public void setPhoneNumbers(ArrayList<PhoneNumber> phoneNumbers) {
		if (mPhoneNumbers == null)
			mPhoneNumbers = new ArrayList<PhoneNumber>(phoneNumbers.size());
		
		mPhoneNumbers.clear();
		mPhoneNumbers.addAll(phoneNumbers);
	}
	
	@Override
	protected Contact clone() {
		Contact clone = new Contact(mRawId);
		clone.setName(mName);
		clone.setPrimaryPhone(mPrimaryPhone);
		if (mEmails != null)
			clone.setEmails(mEmails);
		if (mPhoneNumbers != null)
			clone.setPhoneNumbers(mPhoneNumbers);
		return clone;
	}
}
