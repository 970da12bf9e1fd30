package de.sydevia.mobile.android.smslib.model;

import android.os.Bundle;

/**
 * Counterpart of IToBundle for restoring an object from a Bundle.
 */
public interface IFromBundle {
	/**
	 * Sets the values of this object from a {@link Bundle}.
	 * 
	 * @param bundle
	 */
	public abstract void fromBundle(Bundle bundle);
}
