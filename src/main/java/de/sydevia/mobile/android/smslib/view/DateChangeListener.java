package de.sydevia.mobile.android.smslib.view;

import android.widget.DatePicker;

/**
 * Reports a date change of the owner's DatePicker, together with its current time, to the owner's
 * listener.
 */
class DateChangeListener implements DatePicker.OnDateChangedListener {

	final DateTimePicker owner;

	DateChangeListener(DateTimePicker owner) {
		this.owner = owner;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		if (owner.listener != null) {
			owner.listener.onDateTimeChanged(year, monthOfYear, dayOfMonth, owner.getCurrentHour(), owner.getCurrentMinute());
		}
	}
}
