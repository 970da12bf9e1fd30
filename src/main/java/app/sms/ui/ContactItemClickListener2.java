/*
 * Forwards list item clicks to the owning activity's onItemClicked. The cast to ListView requires
 * this listener to be attached to a ListView.
 */
package app.sms.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

class ContactItemClickListener2 implements android.widget.AdapterView.OnItemClickListener {
	final ListBaseActivity owner;

	ContactItemClickListener2(ListBaseActivity listbaseactivity) {
		owner = listbaseactivity;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
		owner.onItemClicked((ListView) adapterview, view, i, l);
	}
}
