/*
 * A list of registrations with lookups by exact number string and filters that split it by
 * registration flag.
 */
package de.sydevia.mobile.android.smslib.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RegistrationList extends ArrayList<Registration> {

	private static final long serialVersionUID = -7923995025627383502L;

	public RegistrationList() {
		super();
	}

	public RegistrationList(int initCapacity) {
		super(initCapacity);
	}

	public RegistrationList(List<Registration> list) {
		super(list);
	}

	/**
	 * Linear scan matching the string against each number exactly, with no normalisation; returns
	 * the first match or null.
	 */
	public Registration get(String number) {
		Registration registration;
		for (final Iterator<Registration> iterator = iterator(); iterator
				.hasNext();) {
			registration = iterator.next();
			if (registration.equals(number))
				return registration;
		}
		return null;
	}

	public boolean contains(String number) {
		for (Registration reg : this) {
			if (reg.equals(number))
				return true;
		}
		return false;
	}

	/**
	 * Matches only entries with the same number and the same flag.
	 */
	public boolean contains(Registration number) {
		for (Registration reg : this) {
			if (reg.equals(number))
				return true;
		}
		return false;
	}

	/**
	 * Capacity is sized to the whole list as an upper bound; list order is kept.
	 */
	public RegistrationList getPositives() {
		RegistrationList positives = new RegistrationList(this.size());
		for (Registration registration : this) {
			if (registration.isRegistered)
				positives.add(registration);
		}
		return positives;
	}

	/**
	 * Complement of getPositives: every entry with the flag cleared.
	 */
	public RegistrationList getNegatives() {
		RegistrationList negatives = new RegistrationList(this.size());
		for (Registration registration : this) {
			if (!registration.isRegistered)
				negatives.add(registration);
		}
		return negatives;
	}

}
