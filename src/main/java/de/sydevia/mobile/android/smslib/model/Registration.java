/*
 * Pairs an E.164 number with its registration flag; it compares equal to a plain number string, or
 * to another entry with the same number and flag, and parses a Phone only on request, caching it.
 */
package de.sydevia.mobile.android.smslib.model;

import android.provider.BaseColumns;

import com.google.i18n.phonenumbers.NumberParseException;

public class Registration implements BaseColumns {

	public enum Node {
		registrations, registration, phoneNumber, registered;
	}

	public static final String KEY_PHONENUMBER = "phonenumber";
	public static final String KEY_ISREGISTERED = "isRegistered";
	public static final String KEY_ISNEW = "isNew";

	public final String number;

	private Phone phone;

	public final boolean isRegistered;

	/**
	 * Only the leading '+' is checked; a null number throws NullPointerException.
	 */
	public Registration(String number, boolean isRegistered) throws IllegalArgumentException {
		if (!number.startsWith("+")) {
			throw new IllegalArgumentException("Supplied number (" + number + ") doesn't seem to be in full E.164 format!");
		}
		this.number = number;
		this.isRegistered = isRegistered;
	}

	public Registration(String number) {
		this(number, false);
	}

	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other != null) {
			if (other instanceof String) {
				result = number.equals(other);
			} else if (other instanceof Registration) {
				result = number.equals(((Registration) other).number)
						&& isRegistered == ((Registration) other).isRegistered;
			}
		}
		return result;
	}

	/**
	 * Hashes the number only, so entries differing just in the flag share a bucket.
	 */
	@Override
	public int hashCode() {
		return number.hashCode();
	}

	/**
	 * A parse failure leaves the cache empty, so the next call parses again.
	 */
	public Phone toPhone() throws NumberParseException {
		if (phone == null)
			phone = new Phone(number);
		return phone;
	}

	@Override
	public String toString() {
		return number;
	}

}
