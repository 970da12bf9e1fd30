/*
 * On click, sends an ACTION_SEND intent carrying the recommend text and a recommend flag, after
 * copying the extras that started the activity and letting the activity set its target.
 */
package app.sms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.resources2.StringResources;

class ShareExtrasListener implements View.OnClickListener {
	final RecommendActivity activity;

	ShareExtrasListener(final RecommendActivity activity) {
		this.activity = activity;
	}

	public void onClick(final View v) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		final Bundle extras = activity.getIntent().getExtras();
		// getExtras returns null when the intent has none, so the copy is skipped.
		if (extras != null)
			intent.putExtras(extras);
		activity.setRecommendClass(intent);
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		intent.putExtra(AbstractNewMessageActivity.recommendKey, true);
		// Put after the copied extras, so it overwrites any incoming EXTRA_TEXT.
		intent.putExtra(Intent.EXTRA_TEXT, activity.getString(StringResources.recommend_msg_text));
		activity.startActivity(intent);
	}
}
