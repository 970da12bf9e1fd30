/*
 * Shares the recommend link on Facebook when clicked. It first targets the Facebook app's share
 * activity by explicit class name. If no such activity exists, it opens the mobile sharer web page
 * with the link as its query parameter.
 */
package app.sms.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.resources2.StringResources;

class FacebookShareListener implements View.OnClickListener {

    final RecommendActivity host;

    FacebookShareListener(RecommendActivity host) {
        this.host = host;
    }

    public void onClick(View v) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // Lets the launched activity be cleared from the task when the task is reset from the
        // launcher.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        sendIntent.setType("plain/text");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        sendIntent.putExtra(Intent.EXTRA_TEXT, host.getString(StringResources.recommend_uri));
        // We first try for Facebook intent. And open installed page.
        sendIntent.setClassName("com.facebook.katana", "com.facebook.katana.ShareLinkActivity");
        // Only an ActivityNotFoundException from the explicit Facebook component leads to the web
        // fallback.
        try {
            host.startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            // ok, no facebook app installed. We will simply open the facebook web page.
            final Uri uri = Uri.parse("https://m.facebook.com/sharer.php?u=" + Uri.encode(host.getString(StringResources.recommend_uri)));
            // Uri.encode escapes the link, so its own characters stay inside the single u
            // parameter.
            final Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(uri);
            webIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            host.startActivity(webIntent);
        }
    }
}
