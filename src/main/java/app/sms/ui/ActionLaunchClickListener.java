/*
 * Opens the contact picker from the block-contacts screen so the user can choose contacts to
 * block, with the result returned to that activity.
 */
package app.sms.ui;

import android.content.Intent;
import android.view.View;

class ActionLaunchClickListener implements View.OnClickListener {
final BlockContactsActivity activity;

ActionLaunchClickListener (BlockContactsActivity activity) {
	this.activity = activity;
}

@Override
public void onClick(View v) {
	Intent intent = new Intent();
	intent.setAction(ContactSelectionActivity.PICK_ACTION);
	intent.putExtra(ContactSelectionActivity.EXTRA_ONLY_SINGLE_FREEMESSAGE, true);
	// Single selection is switched off, so several contacts can be picked at once.
	intent.putExtra(ContactSelectionActivity.EXTRA_ONLY_SINGLE_SELECTION, false);
	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	// Request code 1 marks this pick when the result comes back to the activity's
	// onActivityResult.
	activity.startActivityForResult(intent, 1);
}
}
