/*
 * Copies a contact's ID, number and display name. Equality uses only the number, and toString
 * falls back from display name to number to "Anonym".
 */
package de.sydevia.mobile.android.smslib.model;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Holds several information about a conversation partner. A
 * ConversationPartner can be created from a {@link Contact}.
 * 
 * 
 */
@Deprecated
public final class ConversationPartner {
	
	public static final String ANONYM = "Anonym";
	
	public final long id;
	public String number;
	public String displayName;
	
	public ConversationPartner(long id) {
        this.id = id;
	}
	
	public ConversationPartner(Contact contact) {
        id = contact.getId();
		try {
			// A null mobile phone throws here and falls through to the first phone's plain number.
			// With an empty phone list, number stays null.
			number = contact.getMobilePhone().getNumberE164();
		} catch (NullPointerException n) {
            ArrayList<Phone> phones = contact.getPhones();
            if (phones == null) {
                number = "0";
            } else if (phones.size() > 0) {
               Phone phone = phones.get(0);
               if (phone != null) {
                   number = phone.getNumber();
               } else {
                   number = "0";
               }
            }
		}
		displayName = contact.getDisplayName();
	}
	
	@Override
	public boolean equals(Object object) {
		
		boolean equal = false;
		if (object instanceof ConversationPartner) {
			try {
				ConversationPartner p = (ConversationPartner) object;
				// A null number on the other partner returns false, and a null number here makes
				// equals throw and be caught, which also gives false.
				equal = p.number.equals(number);
			} catch (Exception e) {
				equal = false;
			}
		}
		return equal;
	}

	// overriding toString
	public String toString() {
		String toString;
		if (!TextUtils.isEmpty(displayName)) {
			toString = displayName;
		} else if(!TextUtils.isEmpty(number)) {
			toString = number;
		} else {
			toString = ANONYM;
		}
		return toString;
	}

	/**
	 * Valid when at least one of displayName and number is non-empty.
	 */
	public boolean valid() {
		return !(TextUtils.isEmpty(displayName)
				&& TextUtils.isEmpty(number));
	}
}
