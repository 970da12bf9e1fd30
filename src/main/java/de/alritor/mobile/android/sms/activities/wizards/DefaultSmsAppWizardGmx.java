/*
 * Binds the default-SMS-app wizard step to its layout. getLayoutResId names the layout, and each
 * getter looks up one of its views by id: btn_continue becomes the set-default button, headline
 * the title and btn_quit the settings button.
 */
package de.alritor.mobile.android.sms.activities.wizards;

import android.widget.Button;
import android.widget.TextView;

import app.sender.wizard.DefaultSmsWizard;

import de.alritor.mobile.android.sms.R;

public class DefaultSmsAppWizardGmx extends DefaultSmsWizard {

    @Override
    protected Button getSetDefaultButton() {
        return (Button) findViewById(R.id.btn_continue);
    }

    @Override
    protected TextView getTitleView() {
        return (TextView) findViewById(R.id.headline);
    }

    @Override
    protected Button getSettingsButton() {
        return (Button) findViewById(R.id.btn_quit);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wizard_default_app;
    }
}
