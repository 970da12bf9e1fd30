/*
 * Is an ArrayList of Contact with convenience methods that delegate to addAll and add.
 */
package de.sydevia.mobile.android.smslib.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds several ({@link Contact}s).
 *
 */
public class ContactList extends ArrayList<Contact> {

	private static final long serialVersionUID = 3208785384177865334L;
	
	public ContactList() {;}
	
	public ContactList(ContactList contactList) {
		this.addAll(contactList);
	}
	
	/** @return <code>this</code> as {@link List}. */
	@Deprecated
	public List<Contact> getContacts(){
		return (List<Contact>) this;
	}
	
	public void setContacts(ContactList contactList) {
		// Appends to the existing entries rather than replacing them.
		this.addAll(contactList);
	}
	
	/** @see java.util.ArrayList#add(Object object) */ 
	public void addContact(Contact contact){
		this.add(contact);
	}
}
