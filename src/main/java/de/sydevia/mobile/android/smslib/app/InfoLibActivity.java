/*
 * Base activity for info screens. It writes the current month and year into two labels and adds a
 * Help menu entry that opens the URI from getHelpUri. It shows a progress bar on every resume and
 * hides it when the base class reports a service response. Five navigation hooks are final and
 * return false, so subclasses cannot change them.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.sms.ui.BaseActivity;

import de.sydevia.mobile.android.smslib.R;

import java.util.Calendar;

/**
 * Activity class for Info screen(s) of the application
 */
public abstract class InfoLibActivity extends BaseActivity {

    private static final String TAG = "1u1 InfoLibActivity";

    /**
     * The same preference file name that C2DMLibNotifier reads.
     */
    static final String PREFS_NAME = "preferences";

    /**
     * The same id is used when the item is added and when a selection is matched.
     */
    static final int MENU_HELP = 100;

    /**
     * Not assigned here; onResume and onServiceResponse dereference it, so a subclass must set it
     * before the first resume.
     */
    protected ProgressBar info_progress;
    /**
     * Reset to false on every resume.
     */
    protected boolean alertShown = false;

    @Override
    public void onCreate(Bundle icicle) {
	super.onCreate(icicle);
    }

    protected final boolean onStartContactSelectionActivity(Intent intent) {
	return false;
    }

    @Override
    protected final boolean setHomeIntentClass(Intent intent) {
	return false;
    }

    protected final boolean onStartRecommendActivity(Intent intent) {
	return false;
    }

    protected final boolean onStartInfoActivity(Intent intent) {
	return false;
    }

    @Override
    protected final boolean setSettingsIntentClass(Intent intent) {
	return false;
    }

    /**
     * Shows the current month and year in the free and paid info fields
     */
    protected void updateMonthAndYear() {
	String info_date;
	String[] MONTHS;
	// Calendar.MONTH is zero-based, so the array needs twelve entries in calendar order; in March
	// it yields index 2.
	MONTHS = getResources().getStringArray(R.array.months);
	// The label is the info_for text, then the month name, a space and the four-digit year.
	info_date = (getString(R.string.info_for)) + MONTHS[Calendar.getInstance().get(Calendar.MONTH)] + " "
		+ Calendar.getInstance().get(Calendar.YEAR);

	// Both label views must exist in the current layout or the lookup returns null.
	TextView tmpText = (TextView) findViewById(R.id.info_monthFree);
	tmpText.setText(info_date);

	tmpText = (TextView) findViewById(R.id.info_monthPaid);
	tmpText.setText(info_date);
    }

    /**
     * Adds a Help Button
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	menu.add(0, MENU_HELP, 0, R.string.help).setIcon(R.drawable.ic_menu_info_hilfe);

	// The base class may add its own items after Help.
	return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles Menu Item (Help) selection: opens the help page
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

	// Only the Help item opens the help page; other items are passed to the base class.
	if (item.getItemId() != MENU_HELP) {
	    return super.onOptionsItemSelected(item);
	}
	// Opens the help URI in whatever activity handles ACTION_VIEW for it.
	Intent next = new Intent(Intent.ACTION_VIEW, getHelpUri());
	startActivity(next);

	return true;
    }

    @Override
    protected boolean hasCapabilitiesMenu() {
	return true;
    }

    @Override
    protected void onServiceResponse() {
	super.onServiceResponse();

	// Hides the progress bar once the service has answered.
	info_progress.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();

	Log.i("info", "onDestroy");
    }

    @Override
    protected void onResume() {
	super.onResume();

	// The progress bar shows again on every resume, and the alert flag is cleared so an alert may
	// appear again.
	info_progress.setVisibility(View.VISIBLE);
	alertShown = false;
    }

}
