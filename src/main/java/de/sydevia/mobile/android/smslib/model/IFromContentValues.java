/*
 * Lets a model object load its fields from ContentValues.
 */
package de.sydevia.mobile.android.smslib.model;

import android.content.ContentValues;

public interface IFromContentValues {
	public abstract void fromContentValues(ContentValues cv);
}
