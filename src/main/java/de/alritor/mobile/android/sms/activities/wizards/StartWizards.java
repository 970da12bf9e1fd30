/*
 * Starting activity for the setup flow. It tells WizardStarterActivity which wizard steps to run,
 * where to go after them and where to return on abort.
 */
package de.alritor.mobile.android.sms.activities.wizards;

import android.app.Activity;

import app.sender.wizard.AbstractWizard;
import app.sender.wizard.WizardStarterActivity;

import de.alritor.mobile.android.sms.activities.HomeOverview;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry activity for the wizard steps; getDefaultFinishActivity returns HomeOverview.
 */
public class StartWizards extends WizardStarterActivity {

    @Override
    protected Class<? extends Activity> getDefaultAbortActivity() {
        // Aborting leads back to this same activity.
        return StartWizards.class;
    }

    @Override
    protected Class<? extends Activity> getDefaultFinishActivity() {
        return HomeOverview.class;
    }

    @Override
    protected List<Class<? extends AbstractWizard>> getDefaultWizards() {
        // A new list is built on each call, in the order default SMS app, permissions, login,
        // sender number, verification.
        ArrayList<Class<? extends AbstractWizard>> wizardList = new ArrayList<>();
        wizardList.add(DefaultSmsAppWizardGmx.class);
        wizardList.add(PermissionWizardGmx.class);
        wizardList.add(LoginWizardGMX.class);
        wizardList.add(LoginWizardSender.class);
        wizardList.add(LoginWizardVerification.class);
        return wizardList;
    }
}
