/*
 * List dialog handler that records the picked phone number, in E.164 form, as the owner's number
 * to delete and then shows dialog 8.
 */
package app.sms.ui;

import android.content.DialogInterface;

import app.data.model.PhoneNumberList2;

class ItemSelectListener implements DialogInterface.OnClickListener {
    final SettingsActivityBase owner;
    final PhoneNumberList2 items;

    ItemSelectListener(SettingsActivityBase owner, PhoneNumberList2 items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the index of the tapped row and selects the matching entry in items.
        this.owner.numberToDelete = this.items.get(which).getE164Format();
        this.owner.showFreshDialog(8);
    }
}
