/*
 * On click, opens a system chooser for an ACTION_SEND intent that carries the recommend subject
 * and email text from string resources. The chooser is titled with the recommend title string.
 */
package app.sms.ui;

import android.content.Intent;
import android.view.View;

import app.resources2.StringResources;

class ShareChooserListener implements View.OnClickListener {
	final RecommendActivity activity;

	ShareChooserListener(final RecommendActivity activity) {
		this.activity = activity;
	}

	public void onClick(final View v) {
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		// Passes any result from the chosen app back to the activity that started this one.
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(StringResources.recommend_msg_subject));
		emailIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(StringResources.recommend_msg_email));
		activity.startActivity(Intent.createChooser(emailIntent, activity.getString(StringResources.recommend_title)));
	}
}
