/*
 * Lets a model object export its fields as an Android Bundle.
 */
package de.sydevia.mobile.android.smslib.model;

import android.os.Bundle;

public interface IToBundle {
	public abstract Bundle toBundle();
}
