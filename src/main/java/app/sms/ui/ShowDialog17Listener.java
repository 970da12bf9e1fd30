/*
 * Click listener that opens dialog 17 through the message thread activity's showDialog, for any
 * clicked view.
 */
package app.sms.ui;

import android.view.View;

class ShowDialog17Listener implements View.OnClickListener {
    final MessageThreadActivity outer;

    ShowDialog17Listener(MessageThreadActivity outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        outer.showDialog(17);
    }
}
