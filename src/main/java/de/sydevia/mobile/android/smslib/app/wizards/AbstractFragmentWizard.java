package de.sydevia.mobile.android.smslib.app.wizards;

import android.support.v4.app.FragmentManager;

public abstract class AbstractFragmentWizard extends AbstractWizard {

	@SuppressWarnings("unused")
	private static final String TAG = "AbstractFragmentWizard";
	
	/**
	 * Only goes back to the previous wizard when there are no more fragments
	 * on the back stack; otherwise nothing is done here and false is returned.
	 */
	@Override
	protected boolean showPreviousWizard() {
		// Stays false while any back stack entry exists, so only an empty stack reaches the
		// parent's navigation.
		boolean result = false;
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
		} else {
			result = super.showPreviousWizard();
		}
		return result;
	}

}
