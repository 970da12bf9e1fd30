package app.sms.ui;

import android.widget.Toast;

import app.resources2.StringResources;
import de.sydevia.mobile.android.smslib.view.DateTimePicker;

class DateTimePickerListener implements DateTimePicker.DateTimeChangedListener {

    private boolean ignoreCallback;

    private Toast toast;

    final AbstractDateTimePickerActivity host;

    DateTimePickerListener(AbstractDateTimePickerActivity host) {
        this.host = host;
    }

    @Override
    public void onDateTimeChanged(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int min) {
        // Set while the picker is reset below, so callbacks arriving during the reset are ignored.
        if (ignoreCallback)
            return;
        host.selectedDate.set(year, monthOfYear, dayOfMonth, hourOfDay, min);
        // A time earlier than host.now is replaced by host.now, both in selectedDate and in the
        // picker.
        if (host.selectedDate.before(host.now)) {
            // the user should not be allowed to pick a date in the past
            ignoreCallback = true;

            // reset to the current time
            host.selectedDate.setTime(host.now.getTime());
            // Created once and reused for every later warning.
            if (toast == null)
                toast =
                    Toast.makeText(host, StringResources.messagethread_timer_past_warning,
                        Toast.LENGTH_SHORT);
            toast.cancel();
            toast.show();

            host.datePicker.setYear(
                host.now.get(java.util.Calendar.YEAR));
            host.datePicker.setMonth(host.now.get(java.util.Calendar.MONTH));
            host.datePicker.setDayOfMonth(host.now.get(java.util.Calendar.DATE));
            host.datePicker.setHour(
                host.now.get(java.util.Calendar.HOUR_OF_DAY));
            host.datePicker.setMinute(
                host.now.get(java.util.Calendar.MINUTE));
        }
        // Cleared on both paths, so the next user change is handled again.
        ignoreCallback = false;
    }

}
