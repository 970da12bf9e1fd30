/*
 * Lets the user choose a timer date and time for a message with a DateTimePicker and an enable
 * checkbox. The choice starts at the current time with seconds cleared. It may be preset from the
 * EXTRA_DATE extra or restored from saved state, and onResume pushes it into the picker. A picked
 * time earlier than the moment the screen opened is reset to that moment, with a toast. On back, a
 * checked box and a future time return EXTRA_TIMER_DATE with RESULT_OK, an unchecked box cancels,
 * and a checked box with a past time opens a dialog.
 */
package de.sydevia.mobile.android.smslib.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.model.AbstractCapabilitesInfo;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.view.DateTimePicker;

import java.util.Calendar;

/**
 * Lets the user pick the timer date for a message.
 */
public abstract class DatePickerLibActivity extends LibActivity {
  
  public static final String EXTRA_DATE = "DATE";
  
  private static final String STATE_SELECTED_TIME ="DatePickerLibActivity:selectedTime";

  private static final String TAG = "DatePickerLibActivity";
  
  /**
   * The moment the screen opened, truncated to the minute, which is the earliest time the picker
   * accepts.
   */
  private Calendar originalDate;
  /**
   * The current choice, returned on back when the timer is active.
   */
  private Calendar selectedDate;
  
  private DateTimePicker dateTimePicker;
  private CheckBox active;
  
  @Override
  protected CharSequence onUpdateCapabilitiesInfo(AbstractCapabilitesInfo info) {
    return null;
  }

  @Override
  protected int getContentViewResourceId() {
    return R.layout.date_picker;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    originalDate = Calendar.getInstance();
    selectedDate = Calendar.getInstance();
    // Seconds and milliseconds are cleared so comparisons work at minute precision, as the picker
    // sets only fields down to the minute.
    originalDate.set(Calendar.SECOND, 0);
    originalDate.set(Calendar.MILLISECOND, 0);
    selectedDate.set(Calendar.SECOND, 0);
    selectedDate.set(Calendar.MILLISECOND, 0);
    
    dateTimePicker = (DateTimePicker) findViewById(R.id.datetime_picker_activity_datetime_picker);
    
    Bundle data = getIntent().getExtras();
    if (data != null && data.containsKey(EXTRA_DATE)) {
      // A time from the intent is not clamped here; only restored state and picker changes are
      // compared with originalDate.
      Long date = data.getLong(EXTRA_DATE);
      selectedDate.setTimeInMillis(date);
      Log.d(TAG,"selectedDate "+ selectedDate.getTime().toLocaleString());
    }
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey(STATE_SELECTED_TIME)) {
        // Restored state overrides the intent extra, and a restored time before originalDate is
        // raised to it.
        selectedDate.setTimeInMillis(savedInstanceState.getLong(STATE_SELECTED_TIME));
        if (selectedDate.before(originalDate)) {
          selectedDate.setTimeInMillis(originalDate.getTimeInMillis());
        }
      }
    }
    
    dateTimePicker.setOnDateTimeChangedListener(new DateTimePicker.OnDateTimeChangedListener() {
      private Toast toastWarnPastTime;
      // Set while the picker is being reset to originalDate, so change callbacks those setters may
      // fire skip this logic.
      private boolean skipChangeCall;

      @Override
      public void onDateTimeChanged(int aYear, int aMonthOfYear, int aDayOfMonth, int aHourOfDay, int aMinute) {
        if (!skipChangeCall) {
          selectedDate.set(aYear, aMonthOfYear, aDayOfMonth, aHourOfDay, aMinute);
          if (selectedDate.before(originalDate)) {
            skipChangeCall = true;
            selectedDate.setTime(originalDate.getTime());
            // Created once and reused; cancel before show restarts it, so repeated warnings don't
            // queue up.
            if (toastWarnPastTime == null) {
              toastWarnPastTime = Toast.makeText(DatePickerLibActivity.this, R.string.messagethread_timer_past_warning, Toast.LENGTH_SHORT);
            }
            toastWarnPastTime.cancel();
            toastWarnPastTime.show();
            // Fields go back one by one; the month is 0-based, as in Calendar.
            dateTimePicker.setYear(originalDate.get(Calendar.YEAR));
            dateTimePicker.setMonth(originalDate.get(Calendar.MONTH));
            dateTimePicker.setDayOfMonth(originalDate.get(Calendar.DAY_OF_MONTH));
            dateTimePicker.setHour(originalDate.get(Calendar.HOUR_OF_DAY));
            dateTimePicker.setMinute(originalDate.get(Calendar.MINUTE));
          }
          skipChangeCall = false;
        }
      }
    });
    
    active = (CheckBox) findViewById(R.id.timerActive);
    active.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        if (checked) {
          dateTimePicker.setVisibility(View.VISIBLE);
        } else {
          // INVISIBLE hides the picker but keeps its layout space.
          dateTimePicker.setVisibility(View.INVISIBLE);
        }
      }
    });
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    dateTimePicker.updateDateTime(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH), selectedDate.get(Calendar.HOUR_OF_DAY), selectedDate.get(Calendar.MINUTE));

  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putLong(STATE_SELECTED_TIME, selectedDate.getTimeInMillis());
  }
  
  @Override
  protected final boolean isCanCheckAppUpdate() {
    return false;
  }
  
  @Override
  protected boolean isShowSettingsOptionsMenuItem() {
    return false;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Results are set before super.onKeyDown, which is relied on to handle back and close the
    // screen.
    Intent result = new Intent();
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (active.isChecked()) {
        // The timer must lie strictly after now. Example: at 10:15:30, a choice of 10:15:00 is
        // rejected. The dialog opens and the key is consumed, so the screen stays open.
        if (!selectedDate.after(Calendar.getInstance())) {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(R.string.datepicker_bad_data_title);
          builder.setMessage(R.string.datepicker_bad_data_message);

          builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // empty because the picker shall remain open after the dialog
            }
          });

          builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Cancel discards the choice and closes the picker.
              setResult(RESULT_CANCELED);
              finish();
            }
          });

          AlertDialog alert = builder.create();
          alert.show();
          return true;
          
        }
        //positiv
        result.putExtra(NewMessageLibActivity.EXTRA_TIMER_DATE,
            selectedDate.getTimeInMillis());
        setResult(RESULT_OK, result);
      } else {
        //negativ
        setResult(RESULT_CANCELED);
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected final boolean onStartHomeActivity(Intent intent) {
    return false;
  }
  
  @Override
  protected final boolean onStartSettingsActivity(Intent intent) {
    return false;
  }
  
  @Override
  protected final boolean onStartInfoActivity(Intent intent) {
    return false;
  }
  
  @Override
  protected final boolean onStartRecommendActivity(Intent intent) {
    return false;
  }
  
  @Override
  protected final boolean onStartContactSelectionActivity(Intent intent) {
    return false;
  }
  
}
