/*
 * Keeps the picker's selectedNumbers collection in step with the adapter's check boxes. The
 * adapter reports each change through setSelected and asks isSelected for each number's state.
 */
package app.sms.ui;

import app.contacts.picker.ContactSelectionAdapter;
import app.messaging.notify.AppLogger;

class ContactCheckListener implements ContactSelectionAdapter.SelectionListener {
    final ContactSelectionActivity outer;

    ContactCheckListener(ContactSelectionActivity outer) {
        this.outer = outer;
    }

    @Override
    public void setSelected(String number, boolean checked) {
        if (!checked) {
            outer.selectedNumbers.remove(number);
        } else {
            outer.selectedNumbers.add(number);

            AppLogger.logInfo("ContactSelectionLibActivity", new StringBuilder().append("checked number ").append(number).toString());
        }
        // In single-selection mode any change ends the activity, even an uncheck. The collection
        // is updated first.
        if (outer.singleSelection) {
            outer.finish();
        }
    }

    @Override
    public boolean isSelected(String number) {
        return outer.selectedNumbers.contains(number);
    }
}
