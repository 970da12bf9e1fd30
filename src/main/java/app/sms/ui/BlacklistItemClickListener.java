/*
 * Opens dialog 1 for the tapped blacklist row and passes that row's uri, id and label along.
 */
package app.sms.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import de.sydevia.mobile.android.smslib.provider.blacklist.BlacklistCursorAdapter;

class BlacklistItemClickListener implements AdapterView.OnItemClickListener {
final BlockContactsActivity activity;

BlacklistItemClickListener (BlockContactsActivity activity) {
	this.activity = activity;
}

@Override
public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	// The row view's tag must be the adapter's ViewHolder, or this cast fails.
	BlacklistCursorAdapter.ViewHolder viewHolder = (BlacklistCursorAdapter.ViewHolder) view.getTag();
	Bundle arguments = new Bundle();
	arguments.putString(BlockContactsActivity.blacklistUriKey, viewHolder.uri);
	arguments.putInt("id", viewHolder.id);
	// The holder's label travels under the key "number".
	arguments.putString("number", viewHolder.label);
	activity.showDialog(1, arguments);
}
}
