/*
 * Forwards taps on the continue button to the permission wizard's onContinueClicked, which
 * requests permissions, opens settings or advances.
 */
package app.sender.wizard;

import android.view.View;

class ContinueClickListener implements View.OnClickListener {

    final AbstractPermissionWizard wizard;

    ContinueClickListener(AbstractPermissionWizard wizard) {this.wizard = wizard;}

    @Override
    public void onClick(View v) {
        wizard.onContinueClicked();
    }
}
