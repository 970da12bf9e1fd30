/*
 * Activity without a layout that reads its launch intent, configures the WizardState singleton
 * with the wizards to run and their finish and abort targets, starts the first wizard and finishes
 * itself. It has two modes: a single named wizard, or a list of wizards that falls back to the
 * subclass defaults. The list mode also runs for an intent without an action. initActionNames must
 * run before onCreate, since the names are null until then.
 */
package app.sender.wizard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.data.model.QueryMap;
import app.sms.ui.AppConstants;
import app.sms.ui.BaseActivity;
import app.messaging.notify.AppLogger;
import app.messaging.notify.SmsUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class WizardStarterActivity extends BaseActivity {
	
	/**
	 * All of these stay null until initActionNames builds them from the app's prefixes.
	 */
	public static String START_SINGLE_WIZARD_ACTION;
	public static String START_WIZARDS_ACTION;
	
	public static String EXTRA_WIZARD_EXTRAS;
	public static String EXTRA_WIZARD_LIST;
	public static String EXTRA_WIZARD;
	public static String EXTRA_FINISH;
	public static String EXTRA_FINISH_INTENT;
	public static String EXTRA_FINISH_WIZARD_AT_END;
	public static String ACTION_ABORT;
	public static String QUIT_ON_ABORT;

	protected abstract Class<? extends Activity> getDefaultAbortActivity();
	
	protected abstract Class<? extends Activity> getDefaultFinishActivity();
	
	protected abstract List<Class<? extends AbstractWizard>> getDefaultWizards();
	
	@Override
	final protected boolean setSettingsIntentClass(Intent intent) {
		return false;
	}
	
	/**
	 * Starts the next registered wizard
	 */
	private void startNextWizard(Bundle extras) {
		// getNextIntent picks the wizard at currentIndex + 1, advances the index and adds the
		// extras stored with setExtras.
		startActivity(WizardState.getNextIntent(this));
	}
	
	/**
	 * Builds the action and extra names from the app's prefixes.
	 */
	public static void initActionNames() {
		final String actionPrefix = AppConstants.getInstance().getActionPrefix();
		START_SINGLE_WIZARD_ACTION = actionPrefix + "START_SINGLE_WIZARD";
		START_WIZARDS_ACTION = actionPrefix + "START_WIZARDS";
		
		final String extraPrefix = AppConstants.getInstance().getExtraPrefix();
		EXTRA_WIZARD_LIST = extraPrefix + "WIZARD_LIST";
		EXTRA_WIZARD = extraPrefix + "WIZARD";
		EXTRA_FINISH = extraPrefix + "FINISH";
		EXTRA_FINISH_INTENT = extraPrefix + "FINISH_INTENT";
		EXTRA_FINISH_WIZARD_AT_END = extraPrefix + "EXTRA_FINISH_WIZARD_AT_END";
		// Both abort names use the extra prefix; onCreate reads them as extras.
		ACTION_ABORT = extraPrefix + "ABORT";
		QUIT_ON_ABORT = extraPrefix + "QUIT_ON_ABORT";
		EXTRA_WIZARD_EXTRAS = extraPrefix + "EXTRA_WIZARD_EXTRAS";
	}
	
	@Override
	final protected int getLayoutResId() {
		// No layout and an empty applyContentView: this activity only routes and shows nothing.
		return 0;
	}
	
	@Override
	protected Uri getHelpUri() {
		return null;
	}
	
	@Override
	protected void applyContentView() {
		
	}
	
	@Override
	protected boolean shouldCheckUsagePreconditions() {
		return false;
	}
	
	@Override
	protected CharSequence getCapabilitiesSubtitle(QueryMap settings) {
		return null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// An empty bundle replaces missing extras, so the get calls below return defaults.
		if(extras == null) {
			extras = new Bundle();
		}
		
		// getPreviousIntent puts ABOARD_EXTRA true on the abort intent. When that intent arrives
		// here, the starter closes without resetting or starting anything.
		if(intent.hasExtra(WizardState.ABOARD_EXTRA)) {
			final boolean aborded = extras.getBoolean(WizardState.ABOARD_EXTRA, false);
			
			if(aborded) {
				finish();
				return;
			}
		}
		
		// Ensure that all wizards are new
		WizardState.resetWizards();
		
		// Get extras for all wizards
		if(intent.hasExtra(EXTRA_WIZARD_EXTRAS)) {
			// Stored once and added by getNextIntent to every wizard's start intent.
			WizardState.setExtras(extras.getBundle(EXTRA_WIZARD_EXTRAS));
		}
		
		// Single mode: the named wizard goes to index 1, which is next because the reset above
		// left currentIndex at 0.
		if(START_SINGLE_WIZARD_ACTION.equals(intent.getAction())) {
			String wizardName = extras.getString(EXTRA_WIZARD);
			try {
				Class<? extends AbstractWizard> wizardClass = 
						AbstractWizard.loadWizardClass(wizardName);
				WizardState.registerWizard(1, wizardClass);
				
				if(intent.hasExtra(EXTRA_FINISH_WIZARD_AT_END)) {
					// Clears the finish target, so getNextIntent has no finish activity to fall
					// back to.
					WizardState.markFinished();
				} else {
				
					Class<? extends Activity> finishClass;
					Intent finishIntent = null;
					// An EXTRA_FINISH class that cannot be loaded becomes null instead of the
					// default.
					if(intent.hasExtra(EXTRA_FINISH)) {
						String finishClassName = extras.getString(EXTRA_FINISH);
						try {
							finishClass = SmsUtils.loadActivityClass(finishClassName);
						} catch (ClassNotFoundException e) {
							AppLogger.logInfoWithError("StartWizardsLibActivity", e);
							finishClass = null;
						}
					} else {
						finishClass = getDefaultFinishActivity();
					}
					
					if(intent.hasExtra(EXTRA_FINISH_INTENT)) {
						finishIntent = intent.getParcelableExtra(EXTRA_FINISH_INTENT);
					}
								
					// Here the finish class is also the abort class, so backing out of the only
					// wizard leads to the same activity.
					WizardState.setFinishTarget(finishClass, finishIntent);
					
					// Set the abort target
					WizardState.setAbortClass(finishClass);
				}
				
				startNextWizard(extras);
			} catch (ClassNotFoundException e) {
				// An unknown wizard name is only logged; nothing is started and the activity still
				// finishes.
				AppLogger.logDebugWithError("StartWizardsLibActivity", "FAiled to find wizard class", e);
			}
		} else if(START_WIZARDS_ACTION.equals(intent.getAction()) ||
				intent.getAction() == null) {
			
			// List mode. An unloadable EXTRA_FINISH class leaves the finish target unset after the
			// reset.
			if(intent.hasExtra(EXTRA_FINISH_WIZARD_AT_END)) {
				WizardState.markFinished();
			} else {
			
				Intent finishIntent = null;
				
				// Fetch the finish intent
				if(intent.hasExtra(EXTRA_FINISH_INTENT)) {	
					finishIntent = (Intent) intent.getParcelableExtra(EXTRA_FINISH_INTENT);
				}
				
				// Set the finish class
				if(intent.hasExtra(EXTRA_FINISH)) {
					String finishClassName = extras.getString(EXTRA_FINISH);
					try {
						Class<? extends Activity> finishClass = 
								SmsUtils.loadActivityClass(finishClassName);
						WizardState.setFinishTarget(finishClass, finishIntent);
					} catch (ClassNotFoundException e) {
						AppLogger.logInfoWithError("StartWizardsLibActivity", e);
					}
				} else {
					WizardState.setFinishTarget(getDefaultFinishActivity(), finishIntent);
				}
			}
			
			// Check for the abort activity
			if(intent.hasExtra(ACTION_ABORT)) {
				// ACTION_ABORT takes precedence, and an empty name there clears the abort class.
				// Without it, QUIT_ON_ABORT makes backing out minimize the activity; this applies
				// only while abortClass is null, which the reset ensured. Otherwise the subclass
				// default is used.
				try {
					final String abortClassName = extras.getString(ACTION_ABORT);
					if(!TextUtils.isEmpty(abortClassName)) {
						Class<? extends Activity> abortClass = 
								SmsUtils.loadActivityClass(abortClassName);
						WizardState.setAbortClass(abortClass);
					} else {
						WizardState.setAbortClass((Class<? extends Activity>) null);
					}
				} catch (ClassNotFoundException e) {
					AppLogger.logInfoWithError("StartWizardsLibActivity", e);
				}
			} else
				// If an minimize abort is requested
				if(intent.hasExtra(QUIT_ON_ABORT)) {
					WizardState.setQuitOnAbort(true);
				} else {
					WizardState.setAbortClass(getDefaultAbortActivity());
				}
			
			// Get all wizards that should be started
			ArrayList<Class<? extends AbstractWizard>> startWizards = new ArrayList<Class<? extends AbstractWizard>>();
			if(intent.hasExtra(EXTRA_WIZARD_LIST)) {
				final String[] wizardClassNames = extras.getStringArray(EXTRA_WIZARD_LIST);
				if(wizardClassNames != null) {
					for(String wizardClassName : wizardClassNames) {
						try {
							Class<? extends AbstractWizard> wizardClass =
									AbstractWizard.loadWizardClass(wizardClassName);
							startWizards.add(wizardClass);
						} catch (ClassNotFoundException e) {
							// Unloadable names are skipped, so the list may end up shorter than
							// given.
							AppLogger.logWarn("StartWizardsLibActivity", e.getMessage());
						}
					}
				}
			}
			
			// No list, or no loadable entry, falls back to the subclass defaults.
			if(startWizards.isEmpty()) {
				final List<Class<? extends AbstractWizard>> settingsWizards = getDefaultWizards();
				startWizards.addAll(settingsWizards);
			}
			
			// Register the wizard class in the state singleton
			int i = 1;
			// Indexes start at 1 to match nextWizardClass: the list A, B, C gives 1=A, 2=B, 3=C
			// with wizardCount 3.
			for(Class<? extends AbstractWizard> wizardClass : startWizards) {
				WizardState.registerWizard(i++, wizardClass);
			}
			
			// Start with the given wizard if one is set
			if(intent.hasExtra(EXTRA_WIZARD)) {
				String wizardClassName = extras.getString(EXTRA_WIZARD);
				try {
					Class<? extends AbstractWizard> wizardClass = 
							AbstractWizard.loadWizardClass(wizardClassName);
					// removeWizard keeps the wizard registered and sets currentIndex to its index
					// minus one. With B at 2, currentIndex becomes 1 and B starts next, while A
					// stays reachable by going back.
					WizardState.removeWizard(wizardClass);
				} catch (ClassNotFoundException e) {
					AppLogger.logDebugWithError("StartWizardsLibActivity", "FAiled to find wizard class", e);
				}
			}
			
			// The preparation is done, start the first wizard
			startNextWizard(extras);
		}
		// Every path except the aborted one ends here, so an unrecognized action just closes the
		// activity.
		finish();
	}
}
