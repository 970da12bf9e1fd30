package de.sydevia.mobile.android.smslib.model;

import android.content.ContentValues;

/**
 * This Interface describes classes that can generate {@link ContentValues}
 * objects.
 * 
 */
public interface IToContentValues {

	/**
	 * Generates a {@link ContentValues} object from the current object.
	 * 
	 * @return this object as {@link ContentValues} object
	 */
	public abstract ContentValues toContentValues();
}
