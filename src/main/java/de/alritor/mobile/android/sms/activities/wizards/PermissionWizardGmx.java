/*
 * Binds the required-permissions wizard step to its layout. Each override looks up one view by id:
 * applyActionBarSettings returns btn_continue, checkSuperCalled the headline, getSettingsButton
 * btn_quit and getMessageView the missing-permissions text.
 */
package de.alritor.mobile.android.sms.activities.wizards;

import android.widget.Button;
import android.widget.TextView;

import app.sender.wizard.AbstractPermissionWizard;

import de.alritor.mobile.android.sms.R;

public class PermissionWizardGmx extends AbstractPermissionWizard {

    @Override
    protected Button applyActionBarSettings() {
        return (Button) findViewById(R.id.btn_continue);
    }

    @Override
    protected TextView checkSuperCalled() {
        return (TextView) findViewById(R.id.headline);
    }

    @Override
    protected Button getSettingsButton() {
        return (Button) findViewById(R.id.btn_quit);
    }

    @Override
    protected TextView getMessageView() {
        return (TextView) findViewById(R.id.missingPermissionsText);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.required_permissions;
    }
}
