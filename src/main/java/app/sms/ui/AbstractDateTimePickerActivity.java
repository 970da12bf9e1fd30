/*
 * Lets the user pick a future send time and returns it to the calling activity as its result.
 * onCreate cuts the current and selected times to whole minutes and takes the start value from the
 * "DATE" extra or from saved state. onResume then pushes that value into the picker. The timer
 * checkbox shows or hides the picker. Pressing back returns RESULT_OK with the time in
 * milliseconds only when the timer is on and the time lies in the future; otherwise it cancels or
 * warns with a dialog.
 */
package app.sms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.CheckBox;

import app.resources2.LayoutIds;
import app.resources2.StringResources;
import app.resources2.ViewIds;

import app.data.model.QueryMap;
import app.messaging.notify.AppLogger;

import de.sydevia.mobile.android.smslib.view.DateTimePicker;

import java.util.Calendar;

/**
 * Abstract superclass for activities containing datetime picker views.
 * <p>Encapsulates the timer checkbox and datetime picker fields and actions.</p>
 */
public abstract class AbstractDateTimePickerActivity extends BaseActivity {

    /**
     * Its checked state decides, on back press, whether a time is returned at all.
     */
    private CheckBox timerCheckBox;

    /**
     * Package-private so LayoutVisibilityListener can toggle its visibility from the checkbox.
     */
    DateTimePicker datePicker;

    /**
     * Time of creation, cut to the minute; a time restored from saved state may not be earlier
     * than this.
     */
    Calendar now;

    Calendar selectedDate;

    @Override
    protected final boolean shouldCheckForUpdate() {
        return false;
    }

    @Override
    protected boolean showSettingsMenuItem() {
        return false;
    }

    @Override
    protected CharSequence getCapabilitiesSubtitle(final QueryMap vars) {
        return null;
    }

    @Override
    protected final boolean setSettingsIntentClass(final Intent intent) {
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        now = Calendar.getInstance();
        selectedDate = Calendar.getInstance();
        // Zeroing seconds and milliseconds keeps both values at minute precision, matching what
        // the picker shows.
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        selectedDate.set(Calendar.SECOND, 0);
        selectedDate.set(Calendar.MILLISECOND, 0);
        // findViewById only finds the picker once the content view holding it has been set.
        datePicker = (DateTimePicker) findViewById(ViewIds.datetime_picker_activity_datetime_picker);
        Bundle startBundle = getIntent().getExtras();
        if (startBundle != null && startBundle.containsKey("DATE")) {
            Long selectedTime = startBundle.getLong("DATE");
            selectedDate.setTimeInMillis(selectedTime);
            AppLogger.logVerbose("DatePickerLibActivity", "selectedDate " + selectedDate.getTime().toLocaleString());
        }
        // Saved state wins over the intent extra, and a restored time already in the past is moved
        // up to now. For example, a saved 10:00 with now at 10:05 gives 10:05.
        if (savedInstanceState != null && savedInstanceState.containsKey("DatePickerLibActivity:selectedTime")) {
            selectedDate.setTimeInMillis(savedInstanceState.getLong("DatePickerLibActivity:selectedTime"));
            if (selectedDate.before(now)) {
                selectedDate.setTimeInMillis(now.getTimeInMillis());
            }
        }
        datePicker.setOnDateTimeChangedListener(new DateTimePickerListener(this));
        timerCheckBox = (CheckBox) findViewById(ViewIds.timerActive);
        timerCheckBox.setOnCheckedChangeListener(new LayoutVisibilityListener(this));
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // This method is called once per key down event on the
        // hardware keys of this app
        Intent intent = new Intent();

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Without the timer the caller gets RESULT_CANCELED. With it, the check reads the
                // current moment fresh rather than from now. Since selectedDate has no seconds,
                // picking the current minute fails: 14:30:00 is not after 14:30:20.
                if (timerCheckBox.isChecked()) {
                    // ensure given date is in future
                    if (selectedDate.after(Calendar.getInstance())) {
                        intent.putExtra(AbstractNewMessageActivity.timerDateKey, selectedDate.getTimeInMillis());
                        setResult(Activity.RESULT_OK, intent);
                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(StringResources.datepicker_bad_data_title);
                        builder.setMessage(StringResources.datepicker_bad_data_message);
                        builder.setPositiveButton(StringResources.ok, new NoOpClickListener(this));
                        builder.setNegativeButton(StringResources.cancel, new CancelResultClickListener(this));
                        final AlertDialog decisionDialog = builder.create();
                        decisionDialog.show();

                        // Consuming the key keeps the activity open behind the dialog. OK only
                        // closes the dialog; Cancel sets RESULT_CANCELED and finishes.
                        return true;
                    }
                } else {
                    setResult(Activity.RESULT_CANCELED);
                }

                break;
            default:
                return super.onKeyDown(keyCode, event);
        }

        // Passes the back key on to the superclass so the usual back handling runs with the result
        // set above.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Calendar.MONTH is zero-based (January is 0) and is passed unchanged; this re-applies
        // selectedDate each time the activity comes to the front.
        datePicker.setDateTime(
                selectedDate.get(Calendar.YEAR),
                selectedDate.get(Calendar.MONTH),
                selectedDate.get(Calendar.DATE),
                selectedDate.get(Calendar.HOUR_OF_DAY),
                selectedDate.get(Calendar.MINUTE));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the same key onCreate reads, so the chosen time survives recreation.
        outState.putLong("DatePickerLibActivity:selectedTime", selectedDate.getTimeInMillis());
    }

    @Override
    protected int getLayoutResId() {
        return LayoutIds.date_picker;
    }
}
