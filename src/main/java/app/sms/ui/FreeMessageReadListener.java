package app.sms.ui;

import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageDeleteAdapter;

/**
 * Keeps the checked state for each id in the owner's map. It sends message 3 to the UI handler
 * when an item is checked and 4 when unchecked.
 */
class FreeMessageReadListener implements FreeMessageDeleteAdapter.SelectionCallback {

    final MessageThreadDeleteActivity owner;

    FreeMessageReadListener(MessageThreadDeleteActivity host) {
        this.owner = host;
    }

    @Override
    public void setChecked(long off, boolean flag) {
        this.owner.mFreeMessageChecked.put(off, flag);
        this.owner.mUiHandler.sendEmptyMessage(flag ? 3 : 4);
    }

    @Override
    public boolean isChecked(long off) {
        // An id that was never set counts as unchecked.
        Boolean checked = (Boolean)this.owner.mFreeMessageChecked.get(off);
        return checked == null ? false : ((boolean)(checked.booleanValue()));
    }
}
