/*
 * Launch screen built on SplashLibActivity that decides which setup wizards run before
 * HomeOverview. setTargetClass fills the start intent with a wizard list chosen from the current
 * device state, the shared wizard extras, HomeOverview as the finish target and StartWizards under
 * ACTION_ABORT. setListIntentClass points a given intent at HomeOverview. The popup SMS receiver
 * is disabled each time this screen resumes.
 */
package de.alritor.mobile.android.sms.activities;

import android.content.Intent;
import android.os.Bundle;

import app.sms.ui.SmsApplication;
import app.sms.ui.SplashLibActivity;
import app.sender.wizard.WizardStarterActivity;
import app.messaging.notify.SmsUtils;

import de.alritor.mobile.android.sms.R;
import de.alritor.mobile.android.sms.activities.wizards.DefaultSmsAppWizardGmx;
import de.alritor.mobile.android.sms.activities.wizards.LoginWizardGMX;
import de.alritor.mobile.android.sms.activities.wizards.LoginWizardSender;
import de.alritor.mobile.android.sms.activities.wizards.LoginWizardVerification;
import de.alritor.mobile.android.sms.activities.wizards.PermissionWizardGmx;
import de.alritor.mobile.android.sms.activities.wizards.StartWizards;

import java.util.ArrayList;

public class Splashscreen extends SplashLibActivity {
	@Override
	protected int getLayoutResId() {
		return R.layout.splashscreen;
	}

	@Override
	protected boolean setListIntentClass(Intent intent) {
		intent.setClass(Splashscreen.this, HomeOverview.class);
		return true;
	}
	
	@Override
	protected void setTargetClass(Intent intent) {
		super.setTargetClass(intent);
		// wizards that have to run before the home screen
		SmsApplication app = (SmsApplication)getApplication();
		ArrayList<String> wizardList = new ArrayList<String>();
		// The list keeps this order: default-app wizard, permission wizard, then the three login
		// wizards. For example, a device that is not the default, has all permissions and passes
		// checkForAppUpdate gets only the default-app wizard.
		if(!SmsUtils.isDefaultSmsApp(getApplicationContext())) {
			wizardList.add(DefaultSmsAppWizardGmx.class.getName());
		}
		if(app.hasMissingPermissions()) {
			wizardList.add(PermissionWizardGmx.class.getName());
		}
		// The three login wizards are added together, and only when checkForAppUpdate returns
		// false.
		if(!checkForAppUpdate()){
			wizardList.add(LoginWizardGMX.class.getName());
			wizardList.add(LoginWizardSender.class.getName());
			wizardList.add(LoginWizardVerification.class.getName());
		}
		// An empty array is still passed when no check adds a wizard.
		intent.putExtra(WizardStarterActivity.EXTRA_WIZARD_LIST, wizardList.toArray(new String[] {}));
		Bundle extras = new Bundle();
		extras.putBoolean("LoginWizardVerification.DONT_REG_FM", true);
		intent.putExtra(WizardStarterActivity.EXTRA_WIZARD_EXTRAS, extras);
		intent.putExtra(WizardStarterActivity.EXTRA_FINISH, (HomeOverview.class.getName()));
		intent.putExtra(WizardStarterActivity.ACTION_ABORT, StartWizards.class.getName());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SMSInstantMessagePopupActivity.disableSmsReceiver(Splashscreen.this);
	}

}
