/*
 * Handler that reacts only to message code 4352. It counts down loadLatch when one is set, then
 * tells contactAdapter that its data changed.
 */
package app.sms.ui;

import android.os.Handler;
import android.os.Message;

class ContactResultHandler extends Handler {
    final ContactSelectionActivity outer;

    ContactResultHandler(ContactSelectionActivity outer) {
        this.outer = outer;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 4352) {
            if (outer.loadLatch != null) {
                outer.loadLatch.countDown();
            }

            outer.contactAdapter.notifyDataSetChanged();
        }
    }
}
