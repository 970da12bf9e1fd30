/*
 * Shows the locally stored blacklist and keeps it in step with BlacklistService through
 * started-service requests and broadcast responses. onCreate binds a cursor over BlacklistProvider
 * only when the freemessage_mode preference is on. onResume starts a FETCH_LIST request when
 * isCanRefreshList allows it, the device is online and an owner number is set. Adding runs from
 * picker result through number normalisation to an ADD_ENTRY request; removing runs from a list
 * click through a confirm dialog to a REMOVE_ENTRY request. Each response arrives in
 * onReceiveServiceBroadcast, which writes results into the provider and clears the matching
 * progress dialog.
 */
package de.sydevia.mobile.android.smslib.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.model.AbstractCapabilitesInfo;
import de.sydevia.mobile.android.smslib.model.BlacklistEntry;
import de.sydevia.mobile.android.smslib.provider.blacklist.BlacklistAdapter;
import de.sydevia.mobile.android.smslib.provider.blacklist.BlacklistProvider;
import de.sydevia.mobile.android.smslib.services.blacklist.BlacklistService;
import de.sydevia.mobile.android.smslib.services.blacklist.BlacklistServiceResponse;
import de.sydevia.mobile.android.smslib.services.utils.ServiceHelper;
import de.sydevia.mobile.android.smslib.util.ArrayUtils;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.NumberUtil;
import de.sydevia.mobile.android.smslib.view.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activity which lists all blocked contacts. From this list, a contact can be
 * unblocked. There will be a button to start the ContactSelectionActivity in
 * order add a new contact to the blacklist.
 * 
 */
public abstract class BlockContactsLibActivity extends ListLibActivity {

	/**
	 * Intent and bundle key for an entry's remote uri; it stays null until initConstants runs,
	 * which each construction of this activity does, since it is built from the application's
	 * intent extra prefix.
	 */
	public static String EXTRA_BLACKLIST_URI;

	private final String TAG = BlockContactsLibActivity.class.getSimpleName();
	private final String EXTRA_NUMBER = "number";
	private final String EXTRA_NUMBERS = "numbers";
	private final String EXTRA_LOCAL_DB_ID = "id";

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog(int, Bundle) and
	 * onPrepareDialog; the no-network dialog uses the separate id 1000, handled by the
	 * one-argument onCreateDialog.
	 */
	private final int DIALOG_DELETE_ENTRY = 1;
	private final int DIALOG_ADD_ENTRY_PROGRESS = 2;
	private final int DIALOG_FETCH_LIST_PROGRESS = 3;
	private final int DIALOG_REMOVE_ENTRY_PROGRESS = 4;
	private final int DIALOG_SERVICE_ERROR = 5;
	private final int DIALOG_INVALID_NUMBERS = 6;

	private final String STATE_ISCANREFRESHLIST = "isCanRefreshList";

	private SharedPreferences settings;

	private Cursor cursor;
	private Button buttonAdd;
	private BlacklistAdapter listAdapter;
	/**
	 * Local provider row id of the entry whose removal is pending; it is set on confirm, used to
	 * delete that row when the REMOVE_ENTRY response arrives, then reset to 0, so only one pending
	 * removal is tracked.
	 */
	private int deleteEntryID;
	/**
	 * Whether the next onResume may start a FETCH_LIST request: true on a fresh create in
	 * freemessage mode, false once a fetch starts or on return from the picker, true again when an
	 * ADD_ENTRY response arrives.
	 */
	private boolean isCanRefreshList;

	private final int REQUEST_PICK_CONTACT = 1;
	private MenuItem debugMenuItemChooseContact;

	public BlockContactsLibActivity() {
		initConstants();
	}

	public static void initConstants() {
		EXTRA_BLACKLIST_URI = ApplicationConstants.getInstance()
				.getIntentExtraBase()
				+ "BLACKLIST_URI";
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.block_contacts;
	}

	private Handler handler;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();
		settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);

		buttonAdd = (Button) findViewById(R.id.buttonAdd);
		buttonAdd.setOnClickListener(buttonAddClick);
		// Without freemessage mode no cursor or adapter is created and isCanRefreshList keeps its
		// default false, so onResume starts no fetch; cursor stays null, which onDestroy checks.
		if (!settings.getBoolean("freemessage_mode", false)) {
			buttonAdd.setVisibility(View.GONE); // no fm, no add
			TextView empty = (TextView) findViewById(android.R.id.empty);
			empty.setText(R.string.settings_blockcontacts_nofreemessage);
		} else {
			// Restoring the flag keeps a rotation from starting a second fetch once one has
			// already started.
			if (savedInstanceState != null) {
				isCanRefreshList = savedInstanceState
						.getBoolean(STATE_ISCANREFRESHLIST);
			} else {
				isCanRefreshList = true;
			}

			// All provider rows are queried with no selection or sort order; this activity owns
			// the cursor and closes it in onDestroy.
			cursor = getContentResolver().query(
					BlacklistProvider.CONTENT_URI, null, null, null, null);
			listAdapter = new BlacklistAdapter(this, cursor);
			getListView().setOnItemClickListener(itemClick);
			getListView().setAdapter(listAdapter);
		}
	}

	@Override
	protected boolean isShowSettingsOptionsMenuItem() {
		return false;
	}

	private View.OnClickListener buttonAddClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent();
			i.setAction(ContactSelectionLibActivity.ACTION_PICK);
			// The picker offers only freemessage contacts and allows several to be selected; its
			// result comes back through onActivityResult under REQUEST_PICK_CONTACT, and the
			// no-history flag keeps it out of the back stack.
			i.putExtra(ContactSelectionLibActivity.EXTRA_ONLY_FREEMESSAGE, true);
			i.putExtra(ContactSelectionLibActivity.EXTRA_ONLY_SINGLE_SELECTION,
					false);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivityForResult(i, REQUEST_PICK_CONTACT);
		}
	};

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The row view's tag holds the adapter's Holder, whose uri, local id and number are
			// passed as dialog args so onPrepareDialog can fill the confirm dialog for this row.
			BlacklistAdapter.Holder h = (BlacklistAdapter.Holder) v.getTag();

			Bundle extras = new Bundle();
			extras.putString(EXTRA_BLACKLIST_URI, h.blacklistEntryURI);
			extras.putInt(EXTRA_LOCAL_DB_ID, h.localId);
			extras.putString(EXTRA_NUMBER, h.number);

			showDialog(DIALOG_DELETE_ENTRY, extras);
		}
	};

	@Override
	public boolean isRegisterServiceBroadcastReceiver() {
		return true;
	}

	@Override
	public void getServiceBroadcastActions(List<String> broadcastactions) {
		super.getServiceBroadcastActions(broadcastactions);
		broadcastactions.add(BlacklistService.BROADCAST_SERVICE_RESPONSE);
	}

	@Override
	protected boolean onStartHomeActivity(Intent intent) {
		return false;
	}

	@Override
	protected boolean onStartRecommendActivity(Intent intent) {
		return false;
	}

	@Override
	protected final boolean onStartSettingsActivity(Intent intent) {
		return false;
	}

	@Override
	protected boolean onStartInfoActivity(Intent intent) {
		return false;
	}

	@Override
	public void onReceiveServiceBroadcast(Context context, Intent intent) {
		super.onReceiveServiceBroadcast(context, intent);
		if (BlacklistService.BROADCAST_SERVICE_RESPONSE.equals(intent
				.getAction())) {
			BlacklistServiceResponse response = new BlacklistServiceResponse(
					intent
							.getParcelableExtra(BlacklistService.BROADCAST_EXTRA_SERVICE_RESPONSE));

			// An exceptional response is not tied to one operation here, so the error dialog is
			// shown and all three progress dialogs are removed.
			if (response.isExceptional()) {
				showDialog(DIALOG_SERVICE_ERROR, DialogHelper
						.getErrorFrom(getApplicationContext(), response));

				removeDialog(DIALOG_REMOVE_ENTRY_PROGRESS);
				removeDialog(DIALOG_ADD_ENTRY_PROGRESS);
				removeDialog(DIALOG_FETCH_LIST_PROGRESS);
			} else {
				switch (response.action) {
				case ADD_ENTRY:
					if (response.isSuccess() == true) {
						List<BlacklistEntry> blackEntries = response
								.getEntries();
						// One ContentValues per returned entry, all inserted in a single
						// bulkInsert call; an empty list gives an empty array.
						ContentValues cv[] = new ContentValues[blackEntries
								.size()];
						int count = 0;
						for (BlacklistEntry entry : blackEntries) {
							cv[count++] = entry.toContentValues();
						}
						getContentResolver().bulkInsert(
								BlacklistProvider.CONTENT_URI, cv);
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast
										.makeText(
												BlockContactsLibActivity.this,
												getString(R.string.adding_failed),
												Toast.LENGTH_LONG).show();
							}
						});
					}
					removeDialog(DIALOG_ADD_ENTRY_PROGRESS);
					// Lets the next onResume fetch the list again, after the return from the
					// picker had blocked it.
					this.isCanRefreshList = true;
					break;
				case REMOVE_ENTRY:
					if (response.isSuccess() == true) {
						// The local row is deleted by the id saved when the user confirmed, not by
						// anything carried in the response.
						getContentResolver().delete(
								ContentUris.withAppendedId(
										BlacklistProvider.CONTENT_URI,
										deleteEntryID), null, null);
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast
										.makeText(
												getApplicationContext(),
												getString(R.string.deleting_failed),
												Toast.LENGTH_LONG).show();
							}
						});
					}
					deleteEntryID = 0;
					removeDialog(DIALOG_REMOVE_ENTRY_PROGRESS);
					break;
				case FETCH_LIST:
					// The fetched list is inserted whatever its success flag says; only an
					// exceptional response skips this.
					List<BlacklistEntry> entries = response.getEntries();
					ContentValues[] entryVals = new ContentValues[entries
							.size()];
					for (int i = 0; i < entries.size(); i++) {
						BlacklistEntry entry = entries.get(i);
						entryVals[i] = entry.toContentValues();
					}
					getContentResolver().bulkInsert(
							BlacklistProvider.CONTENT_URI, entryVals);
					removeDialog(DIALOG_FETCH_LIST_PROGRESS);
					break;
				}

			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so a recreated activity does not fetch again after a fetch has started.
		outState.putBoolean(STATE_ISCANREFRESHLIST, this.isCanRefreshList);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When offline, no fetch is started for this resume and dialog 1000, the no-network
		// dialog, is shown.
		boolean fetchNow = isCanRefreshList;
		if (ServiceHelper.isOnline(this) == false) {
			fetchNow = false;
			// no network connection dialog
			showDialog(1000);
		}

		// An empty owner number blocks the fetch with a toast. This check and the offline check
		// only clear fetchNow, so isCanRefreshList stays true and a later resume tries again.
		String owner = settings.getString("ownerPhone", "");
		if (TextUtils.isEmpty(owner)) {
			Toast.makeText(this,
					getString(R.string.settings_blockcontacts_ownernumber_empty),
					Toast.LENGTH_LONG).show();
			fetchNow = false;
		}

		if (fetchNow) {
			showDialog(DIALOG_FETCH_LIST_PROGRESS);
			Intent i = new Intent(BlacklistService.ACTION_FETCH_LIST);
			i.putExtra(BlacklistService.EXTRA_OWNER_PHONE_NUMBER, owner);
			startService(i);

			// Cleared once the request is sent, so further resumes do not refetch until an
			// ADD_ENTRY response sets it again.
			isCanRefreshList = false;
		}
	}

	@Override
	protected <C extends AbstractCapabilitesInfo> CharSequence onUpdateCapabilitiesInfo(C capabilities) {
		// This screen shows no capabilities text.
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_PICK_CONTACT:
			// Cleared even when the picker is cancelled, so returning from it triggers no fetch in
			// the onResume that follows.
			isCanRefreshList = false;
			if (resultCode == RESULT_OK) {
				showDialog(DIALOG_ADD_ENTRY_PROGRESS);

				final String[] numbers = data
						.getStringArrayExtra("selected_numbers");
				// Posted to the main thread's handler, so normalisation runs after this callback
				// returns and after the progress dialog was requested.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "numbers to block " + Arrays.toString(numbers));
						// The array form of normalizeNumberE164 yields only the numbers it
						// accepts, so a shorter result means some input was rejected; the accepted
						// ones go out together in one ADD_ENTRY request.
						String[] numbersToBlock = NumberUtil.normalizeNumberE164(numbers);
						if (numbersToBlock.length > 0) {
							requestAddEntries(numbersToBlock);
						}
						// Each picked number is normalised on its own and counted invalid when its
						// result is not among the accepted ones or when it throws
						// NumberFormatException; for example, 3 picked and 2 accepted lists the 1
						// left over.
						if (numbersToBlock.length < numbers.length) {
							ArrayList<String> invalids = new ArrayList<String>();
							for (String num : numbers) {
								try {
									if (!ArrayUtils.contains(numbersToBlock,
											NumberUtil.normalizeNumberE164(num))) {
										invalids.add(num);
									}
								} catch (NumberFormatException nfe) {
									invalids.add(num);
								}
							}
							Bundle args = new Bundle();
							args.putStringArray(EXTRA_NUMBERS,
									invalids.toArray(new String[invalids.size()]));
							showDialog(DIALOG_INVALID_NUMBERS, args);
						}
					}
				});
			}
			break;
		}
	}

	@Override
	protected void onCreateOptionsDebugMenu(SubMenu subMenu) {
		super.onCreateOptionsDebugMenu(subMenu);
		debugMenuItemChooseContact = subMenu.add("Choose Contact");
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// The debug item is matched by title, and only after onCreateOptionsDebugMenu has created
		// it.
		if (debugMenuItemChooseContact != null
				&& item.getTitle().equals(debugMenuItemChooseContact.getTitle())) {
			// The add listener ignores its view argument, so a null view opens the same picker.
			buttonAddClick.onClick(null);
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 1000: // no network connection
			AlertDialog.Builder builderNoConnection = new AlertDialog.Builder(
					this);
			DialogHelper.createNoNetworkConnectionDialog(builderNoConnection);
			dialog = builderNoConnection.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		// One ProgressDialog is the default result for the three progress ids; the alert cases
		// replace it.
		ProgressDialog pdialog = new ProgressDialog(this);
		dialog = pdialog;

		switch (id) {
		case DIALOG_DELETE_ENTRY: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.areyousure);
			// An empty message is set when the dialog is built so onPrepareDialog can fill it in;
			// both buttons start without listeners.
			builder.setMessage("");
			builder.setNegativeButton(R.string.no, null);
			builder.setPositiveButton(R.string.yes, null);
			dialog = builder.create();
		}
			break;

		case DIALOG_ADD_ENTRY_PROGRESS:
			pdialog.setTitle(R.string.dialog_progress_title);
			pdialog.setMessage(getResources().getString(
					R.string.dialog_blacklist_addentry));
			break;
		case DIALOG_FETCH_LIST_PROGRESS:
			pdialog.setTitle(R.string.dialog_progress_title);
			pdialog.setMessage(getResources().getString(
					R.string.dialog_blacklist_fetchlist));
			break;
		case DIALOG_REMOVE_ENTRY_PROGRESS:
			pdialog.setTitle(R.string.dialog_progress_title);
			pdialog.setMessage(getResources().getString(
					R.string.dialog_blacklist_removeentry));
			break;
		case DIALOG_SERVICE_ERROR:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			DialogHelper.createErrorDialog(builder, args);
			dialog = builder.create();
			break;
		case DIALOG_INVALID_NUMBERS:
			// Built with an empty message that onPrepareDialog replaces with the list of rejected
			// numbers.
			builder = new AlertDialog.Builder(this);
			builder.setMessage("");
			builder.setNeutralButton(R.string.ok, null);
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id, args);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog, Bundle args) {
		switch (id) {
		case DIALOG_DELETE_ENTRY: {
			// Read into final locals because the click listener below runs later and needs this
			// row's values.
			final int entryId = args.getInt(EXTRA_LOCAL_DB_ID);
			final BlacklistEntry be = new BlacklistEntry();
			be.phonenumber = args.getString(EXTRA_NUMBER);
			be.uri = args.getString(EXTRA_BLACKLIST_URI);

			((AlertDialog) dialog).setMessage(getString(
					R.string.dialog_blacklist_deleteentry, be.phonenumber));
			((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE)
					.setOnClickListener(new View.OnClickListener() {
						// The listener is set on the button view itself, which replaces the
						// dialog's own click handling, so dismiss is called here; an
						// IllegalArgumentException from dismiss is ignored.
						public void onClick(View v) {
							try {
								dialog.dismiss();
							} catch (IllegalArgumentException e) {
							}
							showDialog(DIALOG_REMOVE_ENTRY_PROGRESS);
							// Stored before the request so the REMOVE_ENTRY response deletes the
							// right local row; the service receives the id BlacklistEntry reports
							// for the entry built from the row's uri and number.
							deleteEntryID = entryId;
							requestRemoveEntry(be.getID());
						}
					});
		}
			break;
		case DIALOG_INVALID_NUMBERS:
			// The plural form follows the count of invalid numbers, and all of them are joined
			// with commas into the message.
			String[] invalids = args.getStringArray(EXTRA_NUMBERS);
			((AlertDialog) dialog).setMessage(getResources().getQuantityString(
					R.plurals.settings_blockcontacts_invalid_numbers,
					invalids.length, TextUtils.join(", ", invalids)));
			break;
		default:
			super.onPrepareDialog(id, dialog, args);
		}
	}

	// Request an remove entry
	private void requestRemoveEntry(int entryID) {
		// The owner number is read from preferences at request time and is empty if unset.
		Intent i = new Intent(BlacklistService.ACTION_REMOVE_ENTRY);
		i.putExtra(BlacklistService.EXTRA_BLACKLIST_ENTRY_ID, entryID);
		i.putExtra(BlacklistService.EXTRA_OWNER_PHONE_NUMBER, settings
				.getString("ownerPhone", ""));
		startService(i);
	}

	// Request an add entry
	private void requestAddEntries(String[] numbers) {
		Intent i = new Intent(BlacklistService.ACTION_ADD_ENTRY);
		i.putExtra(BlacklistService.EXTRA_OWNER_PHONE_NUMBER, settings
				.getString("ownerPhone", ""));
		i.putExtra(BlacklistService.EXTRA_PHONE_NUMBERS, numbers);
		startService(i);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cursor != null) {
			cursor.close();
		}
	}
}
