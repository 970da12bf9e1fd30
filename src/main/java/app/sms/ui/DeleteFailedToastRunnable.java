/*
 * Shows a long toast with the "deleting failed" text. It uses the application context, not the
 * activity.
 */
package app.sms.ui;

import android.widget.Toast;

import app.resources2.StringResources;

class DeleteFailedToastRunnable implements Runnable {
final BlockContactsActivity activity;

DeleteFailedToastRunnable (BlockContactsActivity activity) {
	this.activity = activity;
}

@Override
public void run() {
	Toast.makeText(activity.getApplicationContext(), 
			activity.getString(StringResources.deleting_failed), Toast.LENGTH_LONG).show();
}
}
