package de.sydevia.mobile.android.smslib.view;

import android.view.View;

/**
 * An interface for triggering events on a click, where additional data is
 * attached to a view.
 *
 * @param <DataType>
 *            The type of the additional data
 */
public interface OnClickWithDataListener<DataType> {

	/**
	 * Receives the clicked view together with the data attached to it.
	 */
	public void onClick(View aView, DataType aAdditionalData);

}
