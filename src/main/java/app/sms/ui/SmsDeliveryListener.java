package app.sms.ui;

import de.sydevia.mobile.android.smslib.provider.sms.DeleteThreadAdapter;

/**
 * Like SmsReadListener, but records into smsLocalChecked. MMS state still goes to mmsChecked, and
 * the UI message is 1 or 2.
 */
class SmsDeliveryListener implements DeleteThreadAdapter.SelectionListener {

    final MessageThreadDeleteActivity owner;

    SmsDeliveryListener(MessageThreadDeleteActivity host) {
        this.owner = host;
    }

    @Override
    public void onSelectionChanged(long off, boolean flag, boolean b) {
        this.owner.mSmsLocalChecked.put(off, flag);
        this.owner.mMmsChecked.put(off, b);
        this.owner.mUiHandler.sendEmptyMessage(flag ? 1 : 2);
    }

    @Override
    public boolean isSelected(long off) {
        // Reads only smsLocalChecked. An unset id counts as unselected.
        Boolean checked = (Boolean)this.owner.mSmsLocalChecked.get(off);
        return checked == null ? false : ((boolean)(checked.booleanValue()));
    }
}
