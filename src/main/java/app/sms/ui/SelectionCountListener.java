/*
 * Shows the adapter's current selection count on the parent's all-contacts tab, as "All # "
 * followed by the number.
 */
package app.sms.ui;

import app.contacts.picker.ContactSelectionAdapter;

class SelectionCountListener implements ContactSelectionAdapter.CountListener {
    final ContactSelectionActivity parent;
    SelectionCountListener(ContactSelectionActivity parent) {
        super();
        this.parent = parent;
    }
    @Override
    public void onCountChanged(int num) {
        parent.allContactsTab.setText("All # " + num);
    }
}
