package de.alritor.mobile.android.sms.activities;

import app.sms.ui.BaseActivity;

import de.alritor.mobile.android.sms.R;

/**
 * Lists the licences of the libraries the app uses; the settings' licence button opens it.
 */
public class LicenseActivity extends BaseActivity
{
	@Override
	protected int getLayoutResId() {
		return R.layout.license;
	}
}
