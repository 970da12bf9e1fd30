/*
 * Runs when the capabilities action view is inflated. It casts the application's event logger to
 * QueryMap.ItemView, unbinds the activity from the new view, and then refreshes the capabilities
 * view.
 */
package app.sms.ui;

import android.support.v4.view.ActionProvider;
import android.view.View;
import app.data.model.QueryMap;
import de.sydevia.mobile.android.smslib.view.CapabilitiesActionView;

class ContactItemClickListener implements CapabilitiesActionView.InflateListener {
    final BaseActivity outer;

    ContactItemClickListener(BaseActivity outer) {
        this.outer = outer;
    }

    @Override
    public void onInflated(ActionProvider item, View view) {
        ((QueryMap.ItemView)((SmsApplication) outer.getApplication()).getEventLogger()).unbind(outer, view);
        outer.updateCapabilitiesView();
    }
}
