package de.sydevia.mobile.android.smslib.view;

import android.widget.TimePicker;

/**
 * Reports a time change of the owner's TimePicker, together with its current date, to the owner's
 * listener.
 */
class TimeChangeListener implements TimePicker.OnTimeChangedListener {

	final DateTimePicker owner;

	TimeChangeListener(DateTimePicker owner) {
		this.owner = owner;
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		if (owner.listener != null) {
			owner.listener.onDateTimeChanged(owner.getYear(), owner.getMonth(), owner.getDayOfMonth(), hourOfDay, minute);
		}
	}
}
