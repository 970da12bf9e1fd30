package app.sms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import de.sydevia.mobile.android.smslib.R;

/**
 * Offers a recommendation by SMS, e-mail, Twitter and Facebook. Each button id must exist in
 * R.layout.recommend.
 */
public abstract class RecommendActivity extends BaseActivity {

    private static final String TAG = "RecommendLibActivity";

    @Override
    protected int getLayoutResId() {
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
    protected final boolean shouldCheckForUpdate() {
        return false;
    }

    @Override
    protected boolean showSettingsMenuItem() {
        return false;
    }

    protected void onCreateTwitterButton() {
        final Button viaTwitterButton = (Button) this.findViewById(R.id.viaTwitterButton);
        viaTwitterButton.setOnClickListener(new TwitterShareListener(this));
    }

    protected void onCreateFacebookButton() {
        final Button viaFacebookButton = (Button) this.findViewById(R.id.viaFacebookButton);
        viaFacebookButton.setOnClickListener(new FacebookShareListener(this));
    }

    protected void onCreateEmailButton() {
        final Button viaEmailButton = (Button) this.findViewById(R.id.viaEmailButton);
        viaEmailButton.setOnClickListener(new ShareChooserListener(this));
    }

    protected void onCreateSmsButton() {
        final Button viaSmsButton = (Button) this.findViewById(R.id.viaSmsButton);
        viaSmsButton.setOnClickListener(new ShareExtrasListener(this));
    }

    protected void setRecommendClass(final Intent intent) {
        intent.setClass(this, getConfig().getBroadcastClass());
    }

    protected final boolean onStartContactSelectionActivity(Intent intent) {
        return false;
    }

    @Override
    protected boolean setHomeIntentClass(Intent intent) {
        return false;
    }

    protected final boolean onStartRecommendActivity(Intent intent) {
        return false;
    }

    @Override
    protected boolean setSettingsIntentClass(Intent intent) {
        return false;
    }

    @Override
    protected boolean hasCapabilitiesMenu() {
        return true;
    }
}
