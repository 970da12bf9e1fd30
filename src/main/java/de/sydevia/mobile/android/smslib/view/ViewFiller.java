package de.sydevia.mobile.android.smslib.view;

import android.view.View;

/**
 * Receives a view together with the data bound to it, e.g. when a list row is long-clicked.
 *
 * @param <T>
 *            The type of the data bound to the view
 */
public interface ViewFiller<T> {

	void fillView(View view, T item);

}
