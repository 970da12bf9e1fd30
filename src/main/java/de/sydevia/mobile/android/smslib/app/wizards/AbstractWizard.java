/*
 * Base activity for wizard steps, which move forward or back through intents supplied by
 * WizardStateSingleton. Moving to another step starts its intent and then finishes this one.
 * canCallPrevWizard and canCallNextWizard block a second move of that kind from the same instance,
 * and gotoPreviousWizard makes one showNextWizard call that comes after a back move do nothing.
 * The singleton's state goes into each activity's instance state and is restored from it, and the
 * options menu adds an imprint item that opens the about URL.
 */
package de.sydevia.mobile.android.smslib.app.wizards;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.app.LibActivity;
import de.sydevia.mobile.android.smslib.model.AbstractCapabilitesInfo;
import de.sydevia.mobile.android.smslib.util.Log;

public abstract class AbstractWizard extends LibActivity {

	/**
	 * Tag used for logging.
	 */
	private static final String TAG = "AbstractWizard";

	/**
	 * Bundle key for the parcelable state of WizardStateSingleton.
	 */
	private static final String STATE_WIZARDSTATESINGELTON = "de.sydevia.mobile.android.smslib.app.wizards.AbstractWizard:WizardStateSingleton";

	/**
	 * Indicator whether it is permit to call the previous wizard.
	 */
	private boolean canCallPrevWizard = true;

	/**
	 * Indicator whether it is permit to call the next wizard.
	 */
	private boolean canCallNextWizard = true;

	/**
	 * Indicator whether an error will appear in the wizard, that needs attention e.g
	 * marking an error in an EditText.
	 */
	protected boolean hasErrorAppeared = false;

	/**
	 * Indicator whether the wizard is left because of "back press" or not.
	 */
	protected boolean gotoPreviousWizard = false;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(STATE_WIZARDSTATESINGELTON, WizardStateSingleton.getInstance()
				.saveInstanceState());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores only if a saved state under the key exists.
		if (savedInstanceState.containsKey(STATE_WIZARDSTATESINGELTON)) {
			WizardStateSingleton.getInstance().restoreInstanceState(
					savedInstanceState.getParcelable(STATE_WIZARDSTATESINGELTON));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.wizard, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		int itemId = item.getItemId();

		// The imprint item opens the URL from ApplicationConstants with ACTION_VIEW; every other
		// item goes to the superclass.
		if (itemId == R.id.menuImprint) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ApplicationConstants
					.getInstance().getUrlAbout())));
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected boolean isShowSettingsOptionsMenuItem() {
		return false;
	}

	@Override
	protected CharSequence onUpdateCapabilitiesInfo(AbstractCapabilitesInfo capInfo) {
		return null;
	}

	// --------------------------------------------------------------------------- Overrides

	@Override
	public void onBackPressed() {
		// Consumes back only when a previous step was started; after the rescue and finish-at-end
		// branches the default back handling still runs.
		if (!showPreviousWizard()) {
			super.onBackPressed();
		}
	}

	/**
	 * Returns true only when a previous step's intent was started; either way, gotoPreviousWizard
	 * is set so that the next showNextWizard call is ignored once.
	 */
	protected boolean showPreviousWizard() {
		boolean result = false;

		if (canCallPrevWizard) {
			hasErrorAppeared = false;
			gotoPreviousWizard = true;

			Intent prevWiz = WizardStateSingleton.getPreviousWizardIntent(this);
			if (prevWiz != null) {
				Log.d(TAG, "prev " + prevWiz);
				// An intent with this action is never started; the activity only finishes.
				if (WizardStateSingleton.ACTION_RESCUE_PREVIOUS_FINISH.equals(prevWiz
						.getAction())) {
					Log.d(TAG, "aboard and finish!");
					finish();
				} else {
					canCallPrevWizard = false;
					canCallNextWizard = true;
					startActivity(prevWiz);
					finish();
					result = true;
				}
			} else if (WizardStateSingleton.getFinishWizardAtEnd()) {
				finish();
			}
		}

		return result;
	}

	/**
	 * Returns true only when the next step was started. E.g. back with no previous intent and no
	 * finish leaves gotoPreviousWizard true, so the first later call only clears it and the second
	 * call advances.
	 */
	protected boolean showNextWizard() {
		boolean result = false;

		Log.d(TAG, "showNextWizard");
		if (canCallNextWizard) {
			if (!gotoPreviousWizard) {
				Intent nextWiz = WizardStateSingleton.getNextWizardIntent(this);
				if (nextWiz != null) {
					Log.d(TAG, "next " + nextWiz);
					// After starting, a further forward move from this instance is blocked while a
					// back move stays allowed.
					canCallPrevWizard = true;
					canCallNextWizard = false;
					startActivity(nextWiz);
					finish();
					result = true;
				} else if (WizardStateSingleton.getFinishWizardAtEnd()) {
					finish();
				}
			} else {
				gotoPreviousWizard = false;
			}
		}

		return result;
	}

	/**
	 * Looks up the subclass of <code>AbstractWizard</code> for the given class name.
	 * 
	 * @param className
	 *            name of a subclass of AbstractWizard.
	 * @return the wizard class
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings("unchecked")
	public static Class<? extends AbstractWizard> forName(String className)
			throws ClassNotFoundException {
		// asSubclass throws ClassCastException for a class outside the AbstractWizard hierarchy;
		// the unchecked cast only narrows the generic type it has already checked.
		Class<?> clazz = Class.forName(className);
		Class<? extends AbstractWizard> wizard = (Class<? extends AbstractWizard>) clazz
				.asSubclass(AbstractWizard.class);
		return wizard;
	}

	@Override
	protected boolean isUpdateCapabilities() {
		return false;
	}

	@Override
	protected boolean isCanCheckAppUpdate() {
		return true;
	}

	@Override
	protected boolean onStartInfoActivity(Intent infoIntent) {
		return false;
	}

	@Override
	protected boolean onStartHomeActivity(Intent homeIntent) {
		return false;
	}

	@Override
	protected boolean onStartRecommendActivity(Intent recommendIntent) {
		return false;
	}

	@Override
	protected boolean onStartSettingsActivity(Intent settingsIntent) {
		return false;
	}

	@Override
	protected boolean onStartContactSelectionActivity(Intent contactSelectionIntent) {
		return false;
	}
}
