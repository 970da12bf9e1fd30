package app.sms.ui;

import a.c.c.g.g;
import android.view.View;
import app.data.model.ItemView;
import de.sydevia.mobile.android.smslib.view.CapabilitiesActionView;

/**
 * On each inflation, unbinds the view through the application's event logger, then refreshes the
 * capabilities view.
 */
class ContactItemClickListener implements CapabilitiesActionView.InflateListener {
    final BaseActivity outer;

    ContactItemClickListener(BaseActivity outer) {
        this.outer = outer;
    }

    @Override
    public void onInflated(g item, View view) {
        ((ItemView)((SmsApplication) outer.getApplication()).getEventLogger()).unbind(outer, view);
        outer.updateCapabilitiesView();
    }
}
