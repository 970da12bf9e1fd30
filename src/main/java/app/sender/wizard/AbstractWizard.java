/*
 * Base for the wizard screens. Each step moves by starting the next or previous intent from
 * WizardState and finishing itself, and it saves and restores the WizardState singleton with the
 * instance state. canGoNext and canGoBack are set in opposite ways on each move: a forward move
 * blocks a second forward move from the same instance, and a backward move blocks a second
 * backward move. Back presses go through getCapabilitiesText and fall back to the default handling
 * when no previous step is started. The base activity's settings, capabilities and
 * usage-precondition features are switched off, and the menu is replaced with the wizard menu.
 */
package app.sender.wizard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.data.model.QueryMap;
import app.messaging.notify.AppLogger;
import app.resources2.MenuIds;
import app.resources2.ViewIds;
import app.sms.ui.AppConstants;
import app.sms.ui.BaseActivity;

public abstract class AbstractWizard extends BaseActivity {

    private boolean canGoNext = true, canGoBack = true;
    protected boolean ignoreBack = false;
    /**
     * Set by getCapabilitiesText so that the next checkForAppUpdate call does not advance, but
     * clears the flag instead.
     */
    protected boolean skipNext = false;

    /**
     * Class.forName throws ClassNotFoundException for an unknown name, and asSubclass throws
     * ClassCastException for a class that is not an AbstractWizard.
     */
    public static Class<? extends AbstractWizard> loadWizardClass(String name) throws ClassNotFoundException {
        return Class.forName(name).asSubclass(AbstractWizard.class);
    }

    // Starts the next wizard step, if there is one
    protected boolean checkForAppUpdate() {
        AppLogger.logVerbose("AbstractWizard", "showNextWizard");
        if (!canGoBack) {
            return false;
        }
        // One call after a back move is swallowed: skipNext is cleared and false is returned.
        if (!skipNext) {
            Intent next = WizardState.getNextIntent(this);
            if (next != null) {
                AppLogger.logVerbose("AbstractWizard", "next " + next);
                canGoNext = true;
                canGoBack = false;
                startActivity(next);
                // finish ensures this step does not stay behind the next one.
                finish();
                return true;
            } else if (WizardState.isFinished()) {
                finish();
            }
        } else {
            skipNext = false;
        }
        return false;
    }

    @Override protected boolean showSettingsMenuItem() {
        return false;
    }

    @Override protected boolean hasCapabilitiesMenu() {
        return false;
    }

    @Override protected CharSequence getCapabilitiesSubtitle(QueryMap query) {
        return null;
    }

    @Override protected boolean shouldCheckUsagePreconditions() {
        return false;
    }

    @Override protected boolean shouldCheckForUpdate() {
        return true;
    }

    @Override protected boolean setSettingsIntentClass(Intent settings) {
        return false;
    }

    // Returns to the previous wizard step, if there is one
    protected boolean getCapabilitiesText() {
        if (!canGoNext) {
            return false;
        }
        ignoreBack = false;
        skipNext = true;
        Intent previous = WizardState.getPreviousIntent(this);
        if (previous != null) {
            AppLogger.logVerbose("AbstractWizard", "prev " + previous);
            // RESCUE_FINISH_ACTION means there is no real previous step: the screen closes and
            // false is returned, so onBackPressed also runs the default back handling.
            if (WizardState.RESCUE_FINISH_ACTION.equals(previous.getAction())) {
                AppLogger.logVerbose("AbstractWizard", "aboard and finish!");
                finish();
                return false;
            }
            canGoNext = false;
            canGoBack = true;
            startActivity(previous);
            finish();
            return true;
        }
        if (WizardState.isFinished()) {
            finish();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs only when no previous step was started.
        if (!getCapabilitiesText()) {
            super.onBackPressed();
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(MenuIds.wizard, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.menuImprint) {
            // Opens the URI returned by AppConstants' getReceivedAction with ACTION_VIEW.
            Intent imprint = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.getInstance().getReceivedAction()));
            startActivity(imprint);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The key must match the one written in onSaveInstanceState; without it, WizardState is
        // left as it is.
        if (savedInstanceState.containsKey("de.sydevia.mobile.android.smslib.app.wizards.AbstractWizard:WizardStateSingleton")) {
            WizardState.getInstance().restoreState(
                                                          savedInstanceState
                                                                          .getParcelable("de.sydevia.mobile.android.smslib.app.wizards.AbstractWizard:WizardStateSingleton"));
        }
    }

    /**
     * @param outState storage for store WizardState singleton
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("de.sydevia.mobile.android.smslib.app.wizards.AbstractWizard:WizardStateSingleton", WizardState.getInstance()
                                                                     .saveState());
    }

}
