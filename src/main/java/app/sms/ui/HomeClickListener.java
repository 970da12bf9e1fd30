/*
 * Forwards a view click to the home activity's checkSuperCalled, ignoring the view.
 */
package app.sms.ui;

import android.view.View;

class HomeClickListener implements View.OnClickListener {
	final HomeOverviewActivity activity;

	HomeClickListener(final HomeOverviewActivity activity) {
		this.activity = activity;
	}

	public void onClick(final View view) {
		activity.checkSuperCalled();
	}
}
