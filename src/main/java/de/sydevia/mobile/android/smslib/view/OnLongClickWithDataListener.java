package de.sydevia.mobile.android.smslib.view;

import android.view.View;

/**
 * Long-click counterpart that receives the view and its attached data.
 */
public interface OnLongClickWithDataListener<DataType> {

	public void onLongClick(View aView, DataType aAdditionalData);

}
