/*
 * Checkbox listener bound to one row's phone number; each check change is passed to the adapter's
 * selection listener as selected or unselected.
 */
package app.contacts.picker;

import android.widget.CompoundButton;

class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    final ContactSelectionAdapter adapter;
    final String number;

    CheckChangeListener(ContactSelectionAdapter adapter, String number) {
        this.adapter = adapter;
        this.number = number;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        adapter.selectionListener.setSelected(number, isChecked);
    }
}
