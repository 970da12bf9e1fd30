package app.sms.ui;

import de.sydevia.mobile.android.smslib.provider.sms.DeleteThreadAdapter;

/**
 * Records SMS and MMS selection per id in the owner's maps. It sends message 1 to the UI handler
 * when flag is set and 2 otherwise.
 */
class SmsReadListener implements DeleteThreadAdapter.SelectionListener {

    final MessageThreadDeleteActivity owner;

    SmsReadListener(MessageThreadDeleteActivity host) {
        this.owner = host;
    }

    @Override
    public void onSelectionChanged(long off, boolean flag, boolean b) {
        this.owner.mSmsChecked.put(off, flag);
        this.owner.mMmsChecked.put(off, b);
        this.owner.mUiHandler.sendEmptyMessage(flag ? 1 : 2);
    }

    @Override
    public boolean isSelected(long off) {
        // Reads only the SMS map. An unset id counts as unselected.
        Boolean checked = (Boolean)this.owner.mSmsChecked.get(off);
        return checked == null ? false : ((boolean)(checked.booleanValue()));
    }
}
