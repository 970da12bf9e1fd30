/*
 * Base for a contact picker list that collects chosen numbers in selectedNumbers and returns them
 * as the activity result on finish. Contact data comes from support loader 0, restarted through
 * cursorCallbacks by query, getCursor and onResume. Each of these posts a Runnable to the UI
 * thread and only when READ_CONTACTS is granted. The filter field drives the adapter's filter
 * through FilterWatcher, attached in onResume and detached in onPause. The chosen numbers and the
 * active tab are kept across recreation in saved state.
 */
package app.sms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import app.contacts.picker.ContactSelectionAdapter;
import app.contacts.picker.CursorSource;
import app.contacts.picker.QueryExecutor;
import app.data.model.QueryMap;
import app.messaging.notify.CallbackTask;
import app.messaging.notify.FilterWatcher;
import app.messaging.notify.SmsUtils;
import app.resources2.LayoutIds;
import app.resources2.StringResources;
import app.resources2.ViewIds;

import de.sydevia.mobile.android.smslib.view.DialogHelper;
import de.sydevia.mobile.android.smslib.view.TwoDrawablesButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

public abstract class ContactSelectionActivity extends ListBaseActivity implements CallbackTask.Listener<String>, CursorSource, QueryExecutor {
	public static String EXTRA_ONLY_SINGLE_FREEMESSAGE = "ONLY_SINGLE_FREEMESSAGE";
	public static String EXTRA_ONLY_SINGLE_SELECTION = "ONLY_SINGLE_SELECTION";
	public static String PICK_ACTION;

	/**
	 * Rebuilds the static action and extra names from the AppConstants prefixes. It runs from the
	 * instance initializer, so the names are current before onCreate reads the single-selection
	 * extra.
	 */
	public static void applyActionBarSettings() {
		AppConstants smsappsettings = AppConstants.getInstance();
		PICK_ACTION = smsappsettings.getActionPrefix() + "PICK";
		EXTRA_ONLY_SINGLE_SELECTION = smsappsettings.getExtraPrefix() + "ONLY_SINGLE_SELECTION";
	}

	/**
	 * 0 means the all-contacts tab; it is saved and restored so onCreate knows whether to click
	 * that tab again.
	 */
	byte activeTab;
	ContactSelectionAdapter contactAdapter;
	private EditText filterField;
	private FilterWatcher filterWatcher;
	TwoDrawablesButton allContactsTab;
	/**
	 * Set of chosen numbers, so a number picked twice is returned once.
	 */
	HashSet<String> selectedNumbers;
	private final Handler handler4 = new ContactResultHandler(this);
	private final ContactSelectionAdapter.SelectionListener contactsListener = new ContactCheckListener(this);
	private final android.view.View.OnClickListener tabClickListener = new ClearSelectionListener(this);
	/**
	 * When true the adapter hides its check boxes.
	 */
	boolean singleSelection;
	final LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new ContactLoaderCallbacks(this);
	CountDownLatch loadLatch;

	{
		applyActionBarSettings();
	}

	public ContactSelectionActivity() {
	}

	/**
	 * Default for the single-selection extra when the intent lacks it; subclasses may override.
	 */
	protected boolean checkSuperCalled() {
		return false;
	}

	@Override
	protected final int getLayoutResId() {
		return LayoutIds.contact_selection;
	}

	@Override
	protected boolean showSettingsMenuItem() {
		return false;
	}

	@Override
	protected boolean setSettingsIntentClass(Intent intent) {
		return false;
	}

	@Override
	protected void applyContentView() {
		// 1 is PixelFormat.RGBA_8888, set on the window attributes before the content view is
		// applied.
		getWindow().getAttributes().format = 1;
		super.applyContentView();
	}

	@Override
	public void onExtras(Bundle bundle) {
	}

	@Override
	public void onProgress(String... as) {

	}

	@Override
	public void onFinished() {

	}

	@Override
	public void onStart2() {

	}

	@Override
	public Context getContext() {
		return super.getApplicationContext();
	}

	@Override
	protected CharSequence getCapabilitiesSubtitle(QueryMap querymap) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] as, String s, String[] as1, String s1) {
		if (SmsUtils.hasPermission(this, "android.permission.READ_CONTACTS")) {
			Bundle bundle = new Bundle();
			bundle.putString("sel", s);
			bundle.putStringArray("selArgs", as1);
			runOnUiThread(new BundleLoadTask(this, bundle));
		}

		return null;

	}

	@Override
	protected Dialog onCreateDialog(int i) {
		switch (i) {
		// 1000 builds the no-network dialog through DialogHelper. 1 is a fixed-text alert whose
		// button goes through ActivityFinishListener. Other ids go to the superclass.
		case 1000:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			DialogHelper.setupNoNetworkDialog(builder);
			return builder.create();
		case 1:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			AlertDialog alertdialog = builder1.create();
			alertdialog.setTitle("Keine Kontakte");
			alertdialog.setMessage("Sie haben noch keine Kontakte in Ihrem Adressbuch.");
			alertdialog.setButton("OK", new ActivityFinishListener(this));
			return alertdialog;
		default:
			return super.onCreateDialog(i);
		}
	}

	@Override
	protected Dialog onCreateDialog(int i, Bundle bundle) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

		switch (i) {
		// Dialog 2 takes its content from the bundle. Dialog 4 is created empty, and
		// onPrepareDialog sets its message on every show.
		case 2:
			DialogHelper.setupDialogFromBundle(builder, bundle);
			break;
		case 4:
			builder.setTitle("");
			builder.setMessage("");
			builder.setPositiveButton(StringResources.ok, null);
			break;
		default:
			return super.onCreateDialog(i, bundle);
		}
		return builder.create();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		// selectedNumbers must exist before the restore below adds the saved numbers to it.
		super.onCreate(bundle);
		allContactsTab = (TwoDrawablesButton) ((RelativeLayout) findViewById(ViewIds.tabs)).findViewById(ViewIds.tabAllContacts);
		activeTab = 0;
		allContactsTab.setOnClickListener(tabClickListener);

		filterField = (EditText) findViewById(ViewIds.filterText);

		selectedNumbers = new HashSet<String>();

		if (SmsUtils.hasPermission(this, "android.permission.READ_CONTACTS")) {
			// Initial loader setup, only with contact permission; otherwise the list stays empty.
			runOnUiThread(new LoaderInitRunnable(this));
		}

		// The count listener is passed only when MMS is enabled; otherwise the adapter gets null.
		SelectionCountListener countlistener = AppConstants.getInstance().isMmsEnabled() ? new SelectionCountListener(this) : null;

		singleSelection = getIntent().getBooleanExtra(EXTRA_ONLY_SINGLE_SELECTION, checkSuperCalled());

		contactAdapter = new ContactSelectionAdapter(this, null, null, this, contactsListener, countlistener);

		// Example: with ONLY_SINGLE_SELECTION set to true, check boxes are hidden.
		contactAdapter.setHideCheckBoxes(singleSelection);
		filterWatcher = new FilterWatcher(contactAdapter.getFilter());

		if (bundle != null) {
			// Expects the list written by onSaveInstanceState under the same key, including the
			// "ativeTab" spelling used below.
			ArrayList arraylist = bundle.getStringArrayList("ContactSelectionLibActivity:chosenNumbers");
			selectedNumbers.addAll(arraylist);

			activeTab = bundle.getByte("ContactSelectionLibActivity:ativeTab");

			// Clicking the tab runs its click listener as if the user had tapped it. This happens
			// on a fresh start and when the all-contacts tab was active.
			if (activeTab == 0 /* ALL_CONTACTS */) {
				allContactsTab.performClick();
			}
		} else {
			allContactsTab.performClick();
		}
		getCapabilitiesText().setAdapter(contactAdapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// On API 10 and lower, the all-contacts tab is clicked again on every pause.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			allContactsTab.performClick();
		}
		filterField.removeTextChangedListener(filterWatcher);
	}

	@Override
	public void finish() {
		// 0 is RESULT_CANCELED. An empty selection returns it with an intent that has no extras.
		int state = 0;

		Intent intent = new Intent();

		if (selectedNumbers.size() > 0) {
			// Example: two chosen numbers give RESULT_OK and a String[2] under "selected_numbers".
			state = android.app.Activity.RESULT_OK;
			intent.putExtra("selected_numbers", selectedNumbers.toArray(new String[selectedNumbers.size()]));
		}
		this.setResult(state, intent);
		super.finish();
	}

	@Override
	protected void onPrepareDialog(int i, Dialog dialog, Bundle bundle) {
		switch (i) {
		case 4:
			((AlertDialog) dialog).setMessage(Html.fromHtml(bundle.getString("message")));
			break;
		default:
			super.onPrepareDialog(i, dialog, bundle);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		filterField.addTextChangedListener(filterWatcher);

		// Reloads the contacts on each resume with an unfiltered query.
		if (SmsUtils.hasPermission(this, "android.permission.READ_CONTACTS")) {
			runOnUiThread(new ContactCursorLoadTask(this));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putByte("ContactSelectionLibActivity:ativeTab", activeTab);
		bundle.putStringArrayList("ContactSelectionLibActivity:chosenNumbers", new ArrayList(selectedNumbers));
	}

	@Override
	public Cursor getCursor() {
		if (SmsUtils.hasPermission(this, "android.permission.READ_CONTACTS")) {
			runOnUiThread(new ContactLoadTask(this));
		}
		return null;
	}

}
