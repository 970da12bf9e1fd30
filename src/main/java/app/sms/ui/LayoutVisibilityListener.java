package app.sms.ui;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Display or hide the date time picker on Checkbox state change.
 */
class LayoutVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    final AbstractDateTimePickerActivity owner;

    LayoutVisibilityListener(final AbstractDateTimePickerActivity activity) {
        owner = activity;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // INVISIBLE rather than GONE keeps the picker's space in the layout, so other views don't
        // shift when the box is toggled.
        owner.datePicker.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
    }
}
