/*
 * Shows a long toast with the "adding failed" text, using the block-contacts activity as the
 * toast's context.
 */
package app.sms.ui;

import android.widget.Toast;

import app.resources2.StringResources;

class AddFailedToastRunnable implements Runnable {
final BlockContactsActivity activity;

AddFailedToastRunnable (BlockContactsActivity activity) {
	this.activity = activity;
}

@Override
public void run() {
	Toast.makeText(activity, 
			activity.getString(StringResources.adding_failed), Toast.LENGTH_LONG).show();
}
}
