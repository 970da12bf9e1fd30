/*
 * Click listener that resets the contact picker's tab state.
 */
package app.sms.ui;

import android.view.View;

class ClearSelectionListener implements View.OnClickListener {
    final ContactSelectionActivity outer;

    ClearSelectionListener(ContactSelectionActivity outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(android.view.View v) {
        // Shows the first drawable on the all-contacts tab and sets activeTab back to 0 in the
        // same click.
        outer.allContactsTab.showFirstDrawable();
        outer.activeTab = 0;
    }
}
