package de.sydevia.mobile.android.smslib.view;

import android.view.View;

/**
 * Receives a clicked view together with the data bound to it.
 *
 * @param <T>
 *            The type of the data bound to the view
 */
public interface ViewBinder<T> {

	void bindView(View view, T item);

}
