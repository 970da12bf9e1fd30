package de.sydevia.mobile.android.smslib.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import de.sydevia.mobile.android.smslib.R;

/**
 * Offers a recommendation by SMS, e-mail, Twitter and Facebook. Each button id must exist in
 * R.layout.recommend.
 */
public abstract class RecommendLibActivity extends LibActivity {

    private static final String TAG = "RecommendLibActivity";

    @Override
    protected int getContentViewResourceId() {
        return R.layout.recommend;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onCreateSmsButton();
        onCreateEmailButton();
        onCreateFacebookButton();
        onCreateTwitterButton();
    }

    @Override
    protected final boolean isCanCheckAppUpdate() {
        return false;
    }

    @Override
    protected boolean isShowSettingsOptionsMenuItem() {
        return false;
    }

    protected void onCreateTwitterButton() {
        final Button viaTwitterButton = (Button) this.findViewById(R.id.viaTwitterButton);
        viaTwitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent twIntent = new Intent(Intent.ACTION_SEND);
                twIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                twIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                twIntent.setType("plain/text");
                twIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend_msg_tweet)
                        + " " + getString(R.string.recommend_uri));
                // Targets one activity of the Twitter app. If it cannot be started, the catch
                // opens the tweet web page instead.
                twIntent.setClassName("com.twitter.android",
                        "com.twitter.android.PostActivity");
                try {
                    startActivity(twIntent);
                } catch (final ActivityNotFoundException e) {
                    // Both values are URI-encoded, so spaces or '&' in the strings cannot split
                    // the query.
                    final String sharelink = "url="
                            + Uri.encode(getString(R.string.recommend_uri));
                    final String sharetext = "text="
                            + Uri.encode(getString(R.string.recommend_msg_tweet));
                    final Uri uri = Uri.parse("https://twitter.com/intent/tweet?"
                            + sharelink + "&" + sharetext);
                    final Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(uri);
                    webIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    startActivity(webIntent);
                }
            }
        });
    }

    protected void onCreateFacebookButton() {
        final Button viaFacebookButton = (Button) this.findViewById(R.id.viaFacebookButton);
        viaFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent fbIntent = new Intent(Intent.ACTION_SEND);
                fbIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                fbIntent.setType("plain/text");
                fbIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                fbIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend_uri));
                // Same pattern: the named share activity first, the mobile sharer page if it is
                // not found.
                fbIntent.setClassName("com.facebook.katana",
                        "com.facebook.katana.ShareLinkActivity");
                try {
                    startActivity(fbIntent);
                } catch (final ActivityNotFoundException e) {
                    final String sharelink = Uri.encode(getString(R.string.recommend_uri));
                    final Uri uri = Uri.parse("https://m.facebook.com/sharer.php?u="
                            + sharelink);
                    final Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(uri);
                    webIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    startActivity(webIntent);
                }
            }
        });
    }

    protected void onCreateEmailButton() {
        final Button viaEmailButton = (Button) this.findViewById(R.id.viaEmailButton);
        viaEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("plain/text");
                i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recommend_msg_subject));
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend_msg_email));
                // The chooser lets the user pick any app that handles this type.
                startActivity(Intent.createChooser(i, getString(R.string.recommend_title)));
            }
        });
    }

    protected void onCreateSmsButton() {
        final Button viaSmsButton = (Button) this.findViewById(R.id.viaSmsButton);
        viaSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send SMS via SMS app
                final Intent i = new Intent(Intent.ACTION_SEND);

                // Extras of this activity's intent are passed on. EXTRA_TEXT is put afterwards and
                // replaces any copied value.
                final Bundle extras = getIntent().getExtras();
                if (extras != null)
                    i.putExtras(extras);

                // Subclasses override this to pick the target. It runs before the flags and extras
                // below are added.
                onStartNewMessageActivity(i);

                i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                i.putExtra(de.sydevia.mobile.android.smslib.app.NewMessageLibActivity.EXTRA_RECOMMEND, true);
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend_msg_text));
                startActivity(i);
            }
        });
    }

    protected void onStartNewMessageActivity(final Intent intent) {
        intent.setClass(this, getActivityImplRouter().getNewMessageClass());
    }

    @Override
    protected final boolean onStartContactSelectionActivity(Intent intent) {
        return false;
    }

    @Override
    protected boolean onStartHomeActivity(Intent intent) {
        return false;
    }

    @Override
    protected final boolean onStartRecommendActivity(Intent intent) {
        return false;
    }

    @Override
    protected boolean onStartSettingsActivity(Intent intent) {
        return false;
    }

    @Override
    protected boolean isUpdateCapabilities() {
        return true;
    }
}
