/*
 * Abstract list screen that lets the user pick phone numbers from the device contacts and hands
 * them back to the caller as its result. A support-library loader queries phone rows from
 * ContactsContract.Data and passes each cursor to a ContactSelectionAdapter. The adapter reports
 * check changes through a state listener into a shared set of chosen numbers. It asks the activity
 * to re-run the query on filter changes through onUpdateLoaderQuery or getUnfilteredCursor. The
 * chosen set is kept across recreation through the saved-instance bundle, and finish packs it into
 * the result intent.
 */
package de.sydevia.mobile.android.smslib.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.model.AbstractCapabilitesInfo;
import de.sydevia.mobile.android.smslib.provider.ContactSelectionAdapter;
import de.sydevia.mobile.android.smslib.provider.IResetCursorFilterResult;
import de.sydevia.mobile.android.smslib.provider.IUpdateLoaderQuery;
import de.sydevia.mobile.android.smslib.util.ContactsHelper;
import de.sydevia.mobile.android.smslib.util.FilterTextWatcher;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.RotationAwareAsyncTask;
import de.sydevia.mobile.android.smslib.view.DialogHelper;
import de.sydevia.mobile.android.smslib.view.TwoDrawablesButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

public abstract class ContactSelectionLibActivity extends
		ListLibActivity implements
		RotationAwareAsyncTask.IRotationAwareTaskHolder<String>, IResetCursorFilterResult, IUpdateLoaderQuery {
	private static final String TAG = "ContactSelectionLibActivity";

	private static final int DIALOG_NO_CONTACTS = 1;

	private static final int DIALOG_SERVICE_ERROR = 2;

	private static final int DIALOG_PREPARE_TASK_ERROR = 4;

	private static final String STATE_CHOSEN_NUMBERS = "ContactSelectionLibActivity:chosenNumbers";

	private static final String STATE_ACTIVE_TAB = "ContactSelectionLibActivity:ativeTab";

	private static final byte TAB_ALLCONTACTS = 0;

	private static final int LOADER_ID_CONTACTS = 0;

	/**
	 * These keys are not final because initConstants replaces EXTRA_ONLY_SINGLE_SELECTION with a
	 * key built from the application's extra prefix.
	 */
	public static  String EXTRA_ONLY_SINGLE_SELECTION = "ONLY_SINGLE_SELECTION";
	public static  String EXTRA_ONLY_FREEMESSAGE = "ONLY_SINGLE_FREEMESSAGE";

	/**
	 * Bundle-Key im Intent (zurück) mit einem String-Array der ausgewählten Empfänger.
	 */
	public static final String EXTRA_SELECTED_NUMBERS = "selected_numbers";
	/**
	 * Stays null until initConstants runs, which the constructor does for every instance.
	 */
	public static  String ACTION_PICK;
	/**
	 * Setzt alle Konstanten.
	 */
	public static void initConstants(){
		// Both values are rebuilt from the ApplicationConstants singleton, so repeated calls give
		// the same strings; for example an action base of "a.b." gives ACTION_PICK "a.b.PICK".
		ApplicationConstants appConst = ApplicationConstants
		.getInstance();
		ACTION_PICK = appConst.getIntentActionBase()
				+ "PICK";
		EXTRA_ONLY_SINGLE_SELECTION = appConst.getIntentExtraBase()
			+ "ONLY_SINGLE_SELECTION";
		
	}
	public ContactSelectionLibActivity() {
		initConstants();
	}

	private TwoDrawablesButton tabAllContacts;

	private EditText filterText;

	/**
	 * Only ever holds TAB_ALLCONTACTS; it is saved and restored as a byte.
	 */
	private byte activeTab;

	/**
	 * The set keeps each number once; it changes only through adapterStateAccess and the restore
	 * in onCreate.
	 */
	private HashSet<String> chosenNumbers;

	private FilterTextWatcher filterTextWatcher;

	private ContactSelectionAdapter adapter;

	/**
	 * Counted down by the handler when the contacts-update message arrives, releasing any thread
	 * waiting on it.
	 */
	private CountDownLatch updateContactsFinishLatch;

	private boolean isSingleChoiceMode;

	@Override
	protected final int getContentViewResourceId() {
		return R.layout.contact_selection;
	}

	@Override
	protected void onSetContentView() {
		// Set before the superclass inflates the content so the window already has the 32-bit
		// format.
		getWindow().getAttributes().format = PixelFormat.RGBA_8888;

		super.onSetContentView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// tabs
		final RelativeLayout tabs = (RelativeLayout) findViewById(R.id.tabs);

		this.tabAllContacts = (TwoDrawablesButton) tabs
				.findViewById(R.id.tabAllContacts);
		this.activeTab = TAB_ALLCONTACTS;

		this.tabAllContacts.setOnClickListener(this.allContactsClick);
		// end init tabs

		this.filterText = (EditText) findViewById(R.id.filterText);
		this.chosenNumbers = new HashSet<String>();
		this.getSupportLoaderManager().initLoader(LOADER_ID_CONTACTS, null, this.contactsCursorLoaderCallback);
		ContactSelectionAdapter.DebugCallback debugCallback = null;
		// In debug builds the adapter reports a row count that is shown on the tab label.
		if (ApplicationConstants.getInstance().getBuildConfigDebug()) {
			debugCallback = new ContactSelectionAdapter.DebugCallback() {

				public void count(int counter) {
					tabAllContacts.setText("All # " + counter);
				}
			};
		}
		// An intent extra wins; the overridable isSingleChoiceMode() only supplies the default
		// when the extra is absent.
		this.isSingleChoiceMode = getIntent().getBooleanExtra(EXTRA_ONLY_SINGLE_SELECTION, this.isSingleChoiceMode());
		// adapterStateAccess is a field initialised at construction, so it is already non-null
		// when passed here.
		adapter = new ContactSelectionAdapter(this, null, null, this,
				adapterStateAccess, debugCallback);
		adapter.setSingleChoice(isSingleChoiceMode);
		// The watcher feeds the adapter's filter; it is attached in onResume and removed in
		// onPause, so typing filters only while the screen is resumed.
		this.filterTextWatcher = new FilterTextWatcher(adapter.getFilter());

		if (savedInstanceState == null) {
			this.tabAllContacts.performClick();
		} else {
			// onSaveInstanceState always writes this list, so it is present here; restoring it
			// before the adapter is attached lets the check marks reappear.
			ArrayList<String> nums = savedInstanceState
					.getStringArrayList(STATE_CHOSEN_NUMBERS);
			this.chosenNumbers.addAll(nums);
			this.activeTab = savedInstanceState.getByte(STATE_ACTIVE_TAB);

			switch (this.activeTab) {
			case TAB_ALLCONTACTS:
				this.tabAllContacts.performClick();
				break;
			}
		}

		this.getListView().setAdapter(this.adapter);
	}
	
	/**
	 * Liefert true wenn nur einzelne Empfänger ausgewählt werden können.
	 */
	protected boolean isSingleChoiceMode(){
		return false;
	}

	@Override
	protected boolean isShowSettingsOptionsMenuItem() {
		return false;
	}

	/**
	 * Rather than querying directly, the selection is packed into loader args and the loader
	 * restarted; null is returned and the new cursor reaches the adapter later through
	 * onLoadFinished. No sortOrder is passed, so the default name sort stays.
	 */
	public Cursor onUpdateLoaderQuery(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Bundle b = new Bundle();
		b.putString("sel", selection);
		b.putStringArray("selArgs", selectionArgs);
		this.getSupportLoaderManager().restartLoader(LOADER_ID_CONTACTS, b, this.contactsCursorLoaderCallback);
		return null;
	}

	public Cursor getUnfilteredCursor() {
		// Restarting with null args makes onCreateLoader fall back to the default phone-row
		// selection.
		this.getSupportLoaderManager().restartLoader(LOADER_ID_CONTACTS, null, this.contactsCursorLoaderCallback);
		return null;
	}
	
	
	private final ContactSelectionAdapter.StateAccessListener adapterStateAccess = new ContactSelectionAdapter.StateAccessListener() {
		
		// A false state removes the number and a true state adds it. In single-choice mode any
		// change ends the screen, so finish returns the set as it stands, for example the one
		// number just checked.
		public void onChange(String aNumber, boolean state) {
			if (!state){
				chosenNumbers.remove(aNumber);
			}else{
				ContactSelectionLibActivity.this.chosenNumbers.add(aNumber);
				Log.i(TAG, "checked number " + aNumber);
			}
			if (isSingleChoiceMode){
				ContactSelectionLibActivity.this.finish();
			}
				
		}
		
		// The adapter asks this to draw each row's checked state.
		public boolean getState(String aNumber) {
			return chosenNumbers.contains(aNumber);
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putByte(STATE_ACTIVE_TAB, this.activeTab);

		// The set is copied into an ArrayList because that is the list type a Bundle stores; the
		// order is whatever the set's iteration gives.
		outState.putStringArrayList(STATE_CHOSEN_NUMBERS,
				new ArrayList<String>(this.chosenNumbers));
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.filterText.addTextChangedListener(this.filterTextWatcher);
	}

	@Override
	protected CharSequence onUpdateCapabilitiesInfo(AbstractCapabilitesInfo info) {
		return null;
	}

	@Override
	protected final boolean onStartContactSelectionActivity(Intent intent) {
		return false;
	}

	@Override
	protected boolean onStartInfoActivity(Intent intent) {
		return false;
	}

	@Override
	protected boolean onStartHomeActivity(Intent intent) {
		return false;
	}

	@Override
	protected final boolean onStartRecommendActivity(Intent intent) {
		return false;
	}

	@Override
	protected boolean onStartSettingsActivity(Intent intent) {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// on older platform versions reset to the all contacts tab
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			this.tabAllContacts.performClick();
		}

		this.filterText.removeTextChangedListener(this.filterTextWatcher);
	}

	private final View.OnClickListener allContactsClick = new View.OnClickListener() {

		public void onClick(View view) {
			tabAllContacts.setStateA();

			activeTab = TAB_ALLCONTACTS;
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;
		// DIALOG_NO_CONTACTS closes the screen when OK is pressed; unknown ids go to the
		// superclass.
		switch (id) {
		case DIALOG_NO_CONTACTS:
			final AlertDialog noContactsAlert = new AlertDialog.Builder(this)
					.create();
			noContactsAlert.setTitle("Keine Kontakte");
			noContactsAlert
					.setMessage("Sie haben noch keine Kontakte in Ihrem Adressbuch.");
			noContactsAlert.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			ret = noContactsAlert;
			break;

		// no network connection
		case 1000:
			AlertDialog.Builder DIALOG_NO_CONNECTION_ALERT_BUILDER = new AlertDialog.Builder(this);
			DialogHelper
					.createNoNetworkConnectionDialog(DIALOG_NO_CONNECTION_ALERT_BUILDER);

			ret = DIALOG_NO_CONNECTION_ALERT_BUILDER.create();
			break;
		default:
			ret = super.onCreateDialog(id);
		}
		return ret;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		switch (id) {
		case DIALOG_SERVICE_ERROR:
			DialogHelper.createErrorDialog(alertDialog, args);
			break;

		// Title and message start empty because onPrepareDialog fills in the message each time the
		// dialog is shown.
		case DIALOG_PREPARE_TASK_ERROR:
			alertDialog.setTitle("");
			alertDialog.setMessage("");
			alertDialog.setPositiveButton(R.string.ok, null);
			break;

		default:
			return super.onCreateDialog(id, args);
		}

		return alertDialog.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle data) {
		switch (id) {
		case DIALOG_PREPARE_TASK_ERROR:
			final AlertDialog alertDialog = (AlertDialog) dialog;

			// Expects a bundle holding a "message" string, which is rendered as HTML.
			alertDialog.setMessage(Html.fromHtml(data.getString("message")));
			break;

		default:
			super.onPrepareDialog(id, dialog, data);
			break;
		}

	}

	@Override
	public void finish() {
		// With numbers chosen the result is RESULT_OK plus a String array under
		// EXTRA_SELECTED_NUMBERS, for example two numbers give an array of length 2; with none it
		// is RESULT_CANCELED and an intent without extras.
		Intent result = new Intent();
		if (this.chosenNumbers.size() > 0) {
			result.putExtra(EXTRA_SELECTED_NUMBERS,
					this.chosenNumbers
							.toArray(new String[this.chosenNumbers.size()]));
			setResult(Activity.RESULT_OK, result);
		} else {
			setResult(Activity.RESULT_CANCELED, result);
		}
		super.finish();
	}

	/**
	 * The handler is built during construction, so it is bound to that thread's looper and runs on
	 * it.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// contacts update finished
			case 4352:
				// The latch is null-checked because the message can arrive when no thread is
				// waiting; the list is refreshed in either case.
				if (ContactSelectionLibActivity.this.updateContactsFinishLatch != null) {
					ContactSelectionLibActivity.this.updateContactsFinishLatch
							.countDown();
				}
				ContactSelectionLibActivity.this.adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}

		}
	};

	public void onStartRotationAwareTask() {

	}

	public void onFinishRotationAwareTask() {
	}

	public void onUpdateRotationAwareTaskProgress(String... aValues) {
	}

	public void onShowRotationAwareTaskError(Bundle aErrorBundle) {
	}
	/**
	 * Returns the application context, which outlives this activity across rotations.
	 */
	@Override
	public Context getContext() {
		return super.getApplicationContext();
	}

	private final LoaderManager.LoaderCallbacks<Cursor> contactsCursorLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// By default only phone-number rows are loaded, sorted by display name. Each of the
			// "sel", "selArgs" and "sortOrder" args overrides its part on its own; for example
			// onUpdateLoaderQuery sets the first two and the sort stays as is.
			String sel = "mimetype = 'vnd.android.cursor.item/phone_v2'";
			String selArgs[] = null;
			String sortOrder = "display_name COLLATE LOCALIZED ASC";
			if (args != null) {
				if (args.containsKey("sel")) {
					sel = args.getString("sel");
				}
				if (args.containsKey("selArgs")) {
					selArgs = args.getStringArray("selArgs");
				}
				if (args.containsKey("sortOrder")) {
					sortOrder = args.getString("sortOrder");
				}
			}
			return new CursorLoader(ContactSelectionLibActivity.this, ContactsContract.Data.CONTENT_URI,
					ContactsHelper.PROJECTION_CONTACT_WITH_NUMBER, sel, selArgs, sortOrder);
		}

		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			adapter.changeCursor(cursor);
		}

		// The adapter drops its cursor when the loader is reset, so it holds no cursor the loader
		// releases.
		public void onLoaderReset(Loader<Cursor> loader) {
			adapter.changeCursor(null);
		}
	};
}
