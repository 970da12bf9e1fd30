/*
 * Wizard step that asks the user to make this app the default SMS app. One button opens the system
 * prompt, and another minimizes the activity through SmsUtils. The step is left through
 * checkForAppUpdate, either when onResume finds the app is now the default or, before KitKat,
 * directly from the button.
 */
package app.sender.wizard;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import app.resources2.StringResources;
import app.messaging.notify.SmsUtils;

/**
 * This wizard asks the user to set it as the default sms app.
 */
public abstract class DefaultSmsWizard extends AbstractWizard {

    protected abstract TextView getTitleView();

    protected abstract Button getSetDefaultButton();

    protected abstract Button getSettingsButton();

    final void openDefaultSmsSettings() {
        // The system prompt for changing the default SMS app exists only from KitKat on; older
        // versions go straight to the next step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final Intent intent = new Intent(android.provider.Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(android.provider.Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
            startActivity(intent);
        } else {
            checkForAppUpdate();
        }
    }

    private void initViews() {
        WizardState.setProgressTitle(getTitleView(),
                getString(StringResources.step),
                getString(StringResources.default_sms_app));

        getSetDefaultButton().setOnClickListener(new DefaultSmsClickListener(this));
        getSettingsButton().setOnClickListener(new OpenSettingsClickListener(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after the system prompt closes. Accepting
        // there moves the wizard on, while declining leaves the step open.
        if (SmsUtils.isDefaultSmsApp(getApplicationContext())) {
            checkForAppUpdate();
        }
    }
}
