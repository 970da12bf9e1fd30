package de.sydevia.mobile.android.smslib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import app.resources2.Styleables;

import java.util.Calendar;

/**
 * A view for selecting a date and time.
 * 
 * @see DatePicker
 * @see TimePicker
 */
public class DateTimePicker extends LinearLayout {

	/**
	 * The callback used to indicate the date/time has been adjusted by the user.
	 */
	public interface DateTimeChangedListener {

		/**
		 * @param year the selected year
		 * @param month the selected month
		 * @param day the selected day of month
		 * @param hour the selected hour
		 * @param minute the selected minute
		 */
		void onDateTimeChanged(int year, int month, int day, int hour, int minute);
	}

	/** Listener variable */
	DateTimeChangedListener listener;

	/** The DatePicker to set and get year, month and day */
	final DatePicker datePicker;

	/** The TimePicker to set and get hours and minutes */
	final TimePicker timePicker;

	/**
	 * Creates a new DateTimePicker
	 * 
	 * @param context
	 * Context
	 */
	public DateTimePicker(Context context) {
		this(context, null);
	}

	/**
	 * Creates a new DateTimePicker
	 * 
	 * @param context
	 * Context
	 * @param attrs
	 * Attributes
	 */
	public DateTimePicker(Context context, AttributeSet attrs) {
		// attrs is null when coming from the one-argument constructor; every value below then
		// falls back to its Calendar default.
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated into this view with attachToRoot true, so both pickers are children of this
		// layout and can only be looked up after this call.
		inflater.inflate(app.resources2.LayoutIds.datetime_picker, this, true);

		// Any attribute missing from XML defaults to the current local date and time at
		// construction.
		final Calendar c = Calendar.getInstance();

		final TypedArray a = context.obtainStyledAttributes(attrs, Styleables.DataTimePicker);
		int year = a.getInt(Styleables.DataTimePicker_year, c.get(Calendar.YEAR));
		// Months are zero-based as in Calendar, e.g. 0 for January; setMonth, getMonth and the
		// listener use the same convention.
		int month = a.getInt(Styleables.DataTimePicker_month, c.get(Calendar.MONTH));
		int day = a.getInt(Styleables.DataTimePicker_day, c.get(Calendar.DAY_OF_MONTH));
		// HOUR_OF_DAY gives 0 to 23, which matches the 24-hour view set below.
		int hour = a.getInt(Styleables.DataTimePicker_hour, c.get(Calendar.HOUR_OF_DAY));
		int minute = a.getInt(Styleables.DataTimePicker_minute, c.get(Calendar.MINUTE));
		// The TypedArray must be recycled once, after the last read; nothing reads from it past
		// this line.
		a.recycle();

		datePicker = (DatePicker) findViewById(app.resources2.ViewIds.datetime_picker_date_picker);
		datePicker.init(year, month, day, new DateChangeListener(this));

		timePicker = (TimePicker) findViewById(app.resources2.ViewIds.datetime_picker_time_picker);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		timePicker.setEnabled(true);
		timePicker.setOnTimeChangedListener(new TimeChangeListener(this));
	}

	/**
	 * Hour is set before minute, and each setter can notify the time listener on its own, so a
	 * listener may briefly see the new hour with the old minute.
	 */
	public void setTime(int hour, int minute) {
		setHour(hour);
		setMinute(minute);
	}

	/**
	 * Overridden so that the view remains stable on rotation.
	 * 
	 * @see android.view.View#onRestoreInstanceState(android.os.Parcelable)
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only a Bundle is handled; for any other state nothing is restored, not even the
		// superclass state.
		if (state != null && state instanceof Bundle) {
			Bundle bundle = (Bundle) state;

			// The superclass state is unpacked from the bundle; passing the bundle itself to super
			// would not match the state class View expects.
			super.onRestoreInstanceState(bundle.getParcelable("de.sydevia.mobile.android.smslib.view.DateTimePicker:superState"));

			// Only hour and minute are restored, and the keys must match those written in
			// onSaveInstanceState.
			timePicker.setCurrentHour(bundle.getInt("de.sydevia.mobile.android.smslib.view.DateTimePicker:hour"));
			timePicker.setCurrentMinute(bundle.getInt("de.sydevia.mobile.android.smslib.view.DateTimePicker:minute"));
		}
	}

	/**
	 * Overridden so that the view remains stable on rotation.
	 * 
	 * @return the state which will be restored in onRestoreInstanceState()
	 * @see android.view.View#onSaveInstanceState()
	 */
	@Override
	protected android.os.Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		// Keys carry the class name as a prefix so they stay distinct inside the bundle.
		state.putParcelable("de.sydevia.mobile.android.smslib.view.DateTimePicker:superState", super.onSaveInstanceState());

		state.putInt("de.sydevia.mobile.android.smslib.view.DateTimePicker:hour", timePicker.getCurrentHour());
		state.putInt("de.sydevia.mobile.android.smslib.view.DateTimePicker:minute", timePicker.getCurrentMinute());

		return state;
	}

	public void setDate(int year, int month, int day) {
		datePicker.updateDate(year, month, day);
	}

	public void setDateTime(int year, int month, int day, int hour, int minute) {
		setDate(year, month, day);
		setTime(hour, minute);
	}

	public void setDayOfMonth(int dayOfMonth) {
		// Year and month are read from the picker before the update, so only the day changes.
		setDate(getYear(), getMonth(), dayOfMonth);
	}

	public void setHour(int hour) {
		timePicker.setCurrentHour(hour);
	}

	public void setIs24HourView(boolean is24HourView) {
		timePicker.setIs24HourView(is24HourView);
	}

	public void setMinute(int minute) {
		timePicker.setCurrentMinute(minute);
	}

	public void setMonth(int month) {
		setDate(getYear(), month, getDayOfMonth());
	}

	public void setOnDateTimeChangedListener(DateTimePicker.DateTimeChangedListener listener) {
		this.listener = listener;
	}

	public void setYear(int year) {
		setDate(year, getMonth(), getDayOfMonth());
	}

	public int getDayOfMonth() {
		return datePicker.getDayOfMonth();
	}

	public int getMonth() {
		return datePicker.getMonth();
	}

	public int getYear() {
		return datePicker.getYear();
	}

	public int getCurrentHour() {
		return timePicker.getCurrentHour();
	}

	public int getCurrentMinute() {
		return timePicker.getCurrentMinute();
	}
}
