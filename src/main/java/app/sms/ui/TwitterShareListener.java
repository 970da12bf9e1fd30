/*
 * Share button handler that first sends the recommendation text and link directly to a social
 * app's posting activity, named by package and class. If that activity is not installed, it opens
 * the service's web share page in a viewer instead, passing the link and text as query parameters.
 */
package app.sms.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.resources2.StringResources;

class TwitterShareListener implements View.OnClickListener {
    final RecommendActivity fragment;

    TwitterShareListener(RecommendActivity fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        i.setType("plain/text");
        i.putExtra(Intent.EXTRA_TEXT, this.fragment.getString(StringResources
            .recommend_msg_tweet) + " " + this.fragment.getString(StringResources.recommend_uri));
        i.setClassName("com.twitter.android", "com.twitter.android.PostActivity");
        try {
            this.fragment.startActivity(i);
        } catch (ActivityNotFoundException e) {
            String url = "url=" + Uri.encode(this.fragment.getString(StringResources.recommend_uri));
            String tweet = "text=" + Uri.encode(this.fragment.getString(StringResources
                .recommend_msg_tweet));
            Uri uri = Uri.parse("https://twitter.com/intent/tweet?" + url + "&" + tweet);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            this.fragment.startActivity(intent);
        }
    }
}
