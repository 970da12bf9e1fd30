package de.sydevia.mobile.android.smslib.model;

import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Mirrors a contact from an adress directory. Each Contact has an ID,
 * several telephone numbers and a name.
 */
public class Contact implements Comparable<Contact>, Serializable {
	
	private static final long serialVersionUID = -6907614985168236775L;
	
	private transient Uri photoUri;
	private String displayName;
	private Phone mobilePhone;
	
	private ArrayList<Phone> phones;
	private ArrayList<String> notes;
    private final long id;
	
	/**
	 * @param id
	 *            The contact's ID as a string.
	 * @deprecated Backend relies on the long value, you cannot pass <code>null</code>. Use {@link #Contact(long)} instead.
	 */
	@Deprecated
	public Contact(String id) {
        // Long.valueOf throws NumberFormatException for null or non-numeric strings.
        this(Long.valueOf(id));
	}
    
    /**
     * 
     * @param id The unique ID of this contact in the phone.
     */
    public Contact(long id){
        this.id = id;
    }

    /**
	 * @return The contact's mobile phone, may be <code>null</code>.
	 */
	public Phone getMobilePhone() {
		return mobilePhone;
	}
	
	/**
	 * @return {@link #getMobilePhone()} or if no phone was set, returns the first phone.
	 * If that one is <code>null</code> too, this method returns <code>null</code>. 
	 * */
	public Phone getMobileOrFirstPhone() {
		
		// The mobile phone wins. Otherwise the first entry of phones is used; the result is null
		// when phones is null or empty.
		return this.mobilePhone == null ? (this.phones == null || this.phones.size() == 0 ? null : this.phones.get(0)) : mobilePhone;
	}

	/**
	 * @return If {@link #getPhones()} or {@link #getMobilePhone()} are not empty/<code>null</code>, this method returns <code>true</code>, else otherwise.
	 * */
	public boolean hasPhones() {
		return (this.phones != null && this.phones.size() > 0) || this.mobilePhone != null;
	}
	
	public void setMobilePhone(Phone mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public ArrayList<String> getNotes() {
		return notes;
	}

	public void setNotes(ArrayList<String> notes) {
		// Copies the contents into this contact's own list, so later changes to the argument do
		// not show here. The argument must not be null.
		if(this.notes == null)
			this.notes = new ArrayList<String>(notes.size());
		
		this.notes.clear();
		this.notes.addAll(notes);
	}
	
	public void addNote(String note) {
		if(this.notes == null)
			this.notes = new ArrayList<String>(1);
		this.notes.add(note);
	}

	/**
	 * @return The contact's unique ID in the phone (is used to resolve to a {@link Phone}).
	 * */
	public long getId() {
		return id;
	}
    
    /**
     * <p>You cannot set the ID. Use {@link #Contact(long)} to set an ID.</p>
     * @deprecated There's no need for this method, if you ever need to set the id, pass it through the constructor!
     * */
    @Deprecated
    public void setId(String id) {
        // Always throws, since id is final and set only by the constructor.
        throw new IllegalAccessError("You cannot set the ID!");
	}
	
	/**
	 * The display name set in the contacts, or the callable number of {@link #getMobileOrFirstPhone()} if none is set.
	 * Sometimes it is more like the nickname, sometime it is the name. It is
	 * what the user has typed into the contact list for this contact.
	 */
	public String getDisplayName() {
		// With a null or empty display name, the number of the mobile or first phone is used, or
		// null if there is no phone.
		Phone phone = getMobileOrFirstPhone();
		return !TextUtils.isEmpty(this.displayName) ? this.displayName : (phone == null ? null : phone.getCallableNumber());
	}

	public void setDisplayName(String dName) {
		this.displayName = dName;
	}
	
	public void setPhotoUri(String photoUri) {
		// A null string leaves the current URI unchanged, unlike the Uri overload, which sets it
		// to null.
		if(photoUri != null)
			this.photoUri = Uri.parse(photoUri);
	}
	
	public void setPhotoUri(Uri photoUri) {
		this.photoUri = photoUri;
	}
	
	public Uri getPhotoUri() {
		return photoUri;
	}
	
	/** @return Returns <code>true</code> if {@link #photoUri} is not <code>null</code>. */
	public boolean hasPhoto() {
		return photoUri != null;
	}

	public ArrayList<Phone> getPhones() {
		// Created lazily so callers never get null; the returned list is the live internal list.
		if(phones == null)
			phones = new ArrayList<Phone>(0);
		return phones;
	}
	
	public void setPhones(ArrayList<Phone> phone) {
		if(phones == null)
			phones = new ArrayList<Phone>(phone.size());
		phones.clear();
		phones.addAll(phone);
	}
	
	public void addPhone(Phone phone) {
		if(phones == null)
			phones = new ArrayList<Phone>(1);
		// Duplicates, as decided by Phone.equals, are skipped here but not in setPhones.
		if(!this.phones.contains(phone))
			this.phones.add(phone);
	}
	
	@Override
	protected Contact clone() throws CloneNotSupportedException {
		
		// photoUri is not copied, and Phone objects are shared with the original.
		Contact clone = new Contact(id);
		clone.setDisplayName(displayName);
		clone.setMobilePhone(mobilePhone);
		if(notes != null)
			clone.setNotes(notes);
		if(phones != null)
			clone.setPhones(phones);
		
		return clone;
	}
    
    @Override
    public int compareTo(Contact another) {
        int res = 0;
        
        // A null argument compares as equal.
        if(another == null)
            res = 0;
        else {
            // Null names: both null gives 1, only this null gives -1, only the other null gives 1.
            // Otherwise names compare case-insensitively.
            if(this.getDisplayName() == null && another.getDisplayName() == null)
                res = 1;
            else if(this.getDisplayName() == null && another.getDisplayName() != null)
                res = -1;
            else if(this.getDisplayName() == null || another.getDisplayName() == null)
                res = 1;
            else
                res = this.getDisplayName().compareToIgnoreCase(another.getDisplayName());
        }
        
        return res;
    }
}
