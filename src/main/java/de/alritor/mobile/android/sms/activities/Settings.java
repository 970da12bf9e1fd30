/*
 * Settings screen built on SettingsActivityBase. onCreate loads the default preferences, binds the
 * popup, wake-up and license controls, and then calls isNetworkAvailable to lay out the
 * default-SMS and MMS sections. The listener classes in this package read and write the
 * package-private preferences, preferencesEditor and smsPopupWakeupCheckBox fields, so onCreate
 * must set these before any box can fire. When the system default-SMS dialog returns with request
 * code 1, the sections are laid out again. The popup's SMS receiver is disabled while this screen
 * is resumed and enabled again on pause.
 */
package de.alritor.mobile.android.sms.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.sms.ui.SettingsActivityBase;
import app.sender.wizard.WizardStarterActivity;
import app.messaging.notify.PrefsUtil;

import de.alritor.mobile.android.sms.R;
import de.alritor.mobile.android.sms.activities.wizards.LoginWizardVerification;
import de.alritor.mobile.android.sms.activities.wizards.StartWizards;

public class Settings extends SettingsActivityBase
{
	/**
	 * Both are set in onCreate. The MMS listeners edit through preferences, while the popup and
	 * wake-up listeners share the single editor in preferencesEditor.
	 */
	SharedPreferences preferences;
	SharedPreferences.Editor preferencesEditor;
	private CheckBox defaultSmsCheckBox;
	private TextView defaultSmsAppHeader;
	private RelativeLayout defaultSmsAppContent;
	private TextView mmsHeader;
	private RelativeLayout mmsSettingsContent;
	private CheckBox smsPopupCheckBox;
	/**
	 * Package-private so that SmsPopupEnabledListener can untick and disable it when popups are
	 * turned off.
	 */
	CheckBox smsPopupWakeupCheckBox;
	
	@Override
	protected int getLayoutResId() {
		return R.layout.settings;
	}
	
	/**
	 * Shows or hides the default-SMS and MMS sections based on the Android version and on whether
	 * this package is the default SMS app. It uses the four section views found in onCreate
	 * without null checks, so it must run after them.
	 */
	private void isNetworkAvailable() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			defaultSmsCheckBox = (CheckBox) findViewById(R.id.defaultSmsCheckBox);
			CheckBox mmsAutoRetreivalCheckBox = (CheckBox) findViewById(R.id.mmsAutoCheckBox);
			CheckBox mmsAutoRetreivalRoamingCheckBox = (CheckBox) findViewById(R.id.mmsAutoRCheckBox);
			String myPackageName = getPackageName();
			String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
			// A null default package counts as default, so the prompt to become the default app is
			// hidden in that case.
			boolean isDefault = defaultSmsPackage != null ? defaultSmsPackage.equals(myPackageName) : true;
			if(isDefault) {
				defaultSmsAppHeader.setVisibility(View.GONE);
				defaultSmsAppContent.setVisibility(View.GONE);
				// isDefault is true here, so the box is ticked even though its section is hidden.
				defaultSmsCheckBox.setChecked(isDefault);
				mmsHeader.setVisibility(View.VISIBLE);
				mmsSettingsContent.setVisibility(View.VISIBLE);
				mmsAutoRetreivalCheckBox.setChecked(preferences.getBoolean("mmsAutoRetrieval", true));
				// The defaults match those the listeners' keys start from: auto-retrieval on,
				// roaming retrieval off.
				mmsAutoRetreivalRoamingCheckBox.setChecked(preferences.getBoolean("mmsRetrievalDuringRoaming", false));
				mmsAutoRetreivalCheckBox.setOnCheckedChangeListener(new MmsAutoRetrievalListener(Settings.this));
				mmsAutoRetreivalRoamingCheckBox.setOnCheckedChangeListener(new MmsRoamingListener(Settings.this));
				
			} else {
				defaultSmsAppContent.setVisibility(View.VISIBLE);
				defaultSmsAppContent.setVisibility(View.VISIBLE);
				mmsHeader.setVisibility(View.GONE);
				mmsSettingsContent.setVisibility(View.GONE);
				defaultSmsCheckBox.setChecked(isDefault);
				// setChecked runs before the listener is attached, so restoring the state here
				// does not send a request to change the default.
				defaultSmsCheckBox.setOnCheckedChangeListener(new DefaultSmsAppListener(Settings.this));
			}
		} else {
			// Before KitKat there is no default-SMS role to request, so both sections are hidden.
			defaultSmsAppHeader.setVisibility(View.GONE);
			defaultSmsAppContent.setVisibility(View.GONE);
			mmsHeader.setVisibility(View.GONE);
			mmsSettingsContent.setVisibility(View.GONE);
		}
		// MMS settings stay hidden whatever the branch above decided
		mmsHeader.setVisibility(View.GONE);
		mmsSettingsContent.setVisibility(View.GONE);
	}

	@Override
	protected void onNumberAdded(String number) {
		// The new number is committed synchronously under senderNumberNew before the wizard
		// activity is started.
		PrefsUtil.defaultPrefs(this).edit().putString("senderNumberNew", number).commit();
		
		// run only the verification wizard for the new sender number
		Intent intent = new Intent(Settings.this, StartWizards.class);
		intent.setAction(WizardStarterActivity.START_SINGLE_WIZARD_ACTION);
		intent.putExtra(WizardStarterActivity.EXTRA_WIZARD, LoginWizardVerification.class.getName());
		Bundle extras = new Bundle();
		// This is the same flag that Splashscreen passes to its wizard run.
		extras.putBoolean("LoginWizardVerification.DONT_REG_FM", true);
		intent.putExtra(WizardStarterActivity.EXTRA_WIZARD_EXTRAS, extras);
		// No finish target class is named here, unlike Splashscreen, which passes HomeOverview as
		// EXTRA_FINISH.
		intent.putExtra(WizardStarterActivity.EXTRA_FINISH_WIZARD_AT_END, true);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1 is the request code that DefaultSmsAppListener uses. The result code is ignored
		// because the layout is rebuilt from the current default package, whatever the user chose.
		if (requestCode == 1){
			isNetworkAvailable();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = PrefsUtil.defaultPrefs(this);
		preferencesEditor = preferences.edit();

		smsPopupCheckBox = (CheckBox) findViewById(R.id.smsPopupCheckbox);
		// Popups default to on. The wake-up box below is enabled only while this box is ticked,
		// the same rule SmsPopupEnabledListener applies on each change.
		smsPopupCheckBox.setChecked(preferences.getBoolean("smsPopupEnabled", true));
		smsPopupCheckBox.setOnCheckedChangeListener(new SmsPopupEnabledListener(Settings.this));

		smsPopupWakeupCheckBox = (CheckBox) findViewById(R.id.smsPopupWakeupCheckbox);
		smsPopupWakeupCheckBox.setEnabled(smsPopupCheckBox.isChecked());
		smsPopupWakeupCheckBox.setChecked(preferences.getBoolean("smsPopupWakeAndUnlock", false));
		smsPopupWakeupCheckBox.setOnCheckedChangeListener(new WakeAndUnlockListener(Settings.this));

		Button license_btn = (Button) findViewById(R.id.license_btn);
		license_btn.setOnClickListener(new LicenseClickListener(Settings.this));
		
		defaultSmsAppHeader = (TextView) findViewById(R.id.defaultSmsAppHeader);
		defaultSmsAppContent = (RelativeLayout) findViewById(R.id.defaultSmsAppContent);
		mmsHeader = (TextView) findViewById(R.id.mmsHeader);
		mmsSettingsContent = (RelativeLayout) findViewById(R.id.mmsSettings);
		// The four section views above must be assigned before this call, because
		// isNetworkAvailable dereferences them.
		isNetworkAvailable();
		
		TextView version = (TextView) findViewById(R.id.version);
		// The version label may be absent from the layout, so it is null-checked; its text is a
		// fixed string.
		if(version !=null){
			version.setText("2.5.5");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume: the popup receiver is off while Settings is in front and is turned
		// back on when the screen leaves the foreground.
		SMSInstantMessagePopupActivity.enableSmsReceiver(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SMSInstantMessagePopupActivity.disableSmsReceiver(this);
	}
}
