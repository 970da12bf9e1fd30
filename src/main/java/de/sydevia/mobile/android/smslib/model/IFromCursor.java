package de.sydevia.mobile.android.smslib.model;

import android.database.Cursor;

/**
 * For models that load themselves from the current cursor row.
 */
public interface IFromCursor {
	/**
	 * Sets the values of this object from a {@link Cursor}.
	 * 
	 * @param cursor
	 * @throws IllegalArgumentException
	 */
	public abstract void fromCursor(Cursor cursor)
			throws IllegalArgumentException;
}
