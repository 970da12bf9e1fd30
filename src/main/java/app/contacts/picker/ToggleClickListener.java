/*
 * Row click listener that toggles the row's checkbox; the checkbox's own change listener then
 * records the new selection.
 */
package app.contacts.picker;

import android.view.View;

class ToggleClickListener implements View.OnClickListener {
    final ContactSelectionAdapter adapter;
    final ContactSelectionAdapter.ContactViewHolder holder;

    ToggleClickListener(ContactSelectionAdapter adapter, ContactSelectionAdapter.ContactViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        holder.checkBox.toggle();
    }
}
