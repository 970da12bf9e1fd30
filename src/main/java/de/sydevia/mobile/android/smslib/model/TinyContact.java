/*
 * A small contact record with a fixed name, number, id and optional type, plus two mutable flags
 * that default to false.
 */
package de.sydevia.mobile.android.smslib.model;

public class TinyContact {

	public final String name, number, type;
	public final long id;
	public boolean isFreemessage = false;

	public boolean isChecked = false;

	public TinyContact(String name, String number, long id) {
		super();
		this.name = name;
		this.number = number;
		this.id = id;
		// The three-argument form leaves type null.
		this.type = null;
		this.isFreemessage = false;
	}

	public TinyContact(String name, String number, long id, String type) {
		super();
		this.name = name;
		this.number = number;
		this.id = id;
		this.type = type;
	}

	/**
	 * Long.valueOf throws NumberFormatException for a non-numeric or null id string.
	 */
	@Deprecated
	public TinyContact(String name, String number, String id) {
		this(name, number, Long.valueOf(id).longValue());
	}

	@Deprecated
	public TinyContact(String name, String number, String id, String type) {
		this(name, number, Long.valueOf(id).longValue(), type);
	}
}
