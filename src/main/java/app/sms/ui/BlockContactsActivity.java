/*
 * Screen that shows and edits a list of blocked numbers stored in BlacklistProvider and keeps it
 * in step with BlacklistService. Adds, removes and fetches are sent to the service as Intents, and
 * each is paired with a progress dialog. The service answers with a broadcast handled in onAction,
 * which writes the result into the provider and removes the matching dialog. The canRefreshList
 * flag is saved across recreation and decides whether onResume fetches the list. Outside
 * freemessage mode the list and the add button are not set up, and an explanatory empty text is
 * shown instead.
 */
package app.sms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.data.model.BlacklistEntry;
import app.data.model.QueryMap;
import app.resources2.LayoutIds;
import app.resources2.StringIds;
import app.resources2.StringResources;
import app.resources2.ViewIds;

import de.sydevia.mobile.android.smslib.provider.blacklist.BlacklistCursorAdapter;
import de.sydevia.mobile.android.smslib.provider.blacklist.BlacklistProvider;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.blacklist.BlacklistService;
import de.sydevia.mobile.android.smslib.services.blacklist.BlacklistServiceResponse;
import de.sydevia.mobile.android.smslib.services.freemessage2.ConnectivityUtil;
import de.sydevia.mobile.android.smslib.view.DialogHelper;

import java.util.List;

public abstract class BlockContactsActivity extends ListBaseActivity {
    /**
     * Bundle key for an entry's URI. It is static and set in applyActionBarSettings, which the
     * constructor calls, so it exists before any dialog reads it.
     */
    public static String blacklistUriKey;
    private final String logTag = "BlockContactsLibActivity";
    private final String numberKey = "number";
    private final String numbersKey = "numbers";
    private final String idKey = "id";
    /**
     * Dialog ids. The code below also uses the literal numbers 1 to 6 in showDialog, removeDialog
     * and the dialog switches, so those literals and these fields must stay in step.
     */
    private final int dialogConfirmDelete = 1;
    private final int dialogAddEntry = 2;
    private final int dialogFetchList = 3;
    private final int dialogRemoveEntry = 4;
    private final int dialogError = 5;
    private final int dialogInvalidNumbers = 6;
    private final String canRefreshListKey = "isCanRefreshList";
    /**
     * Request code for the contact chooser; onActivityResult checks against the literal 1.
     */
    private final int chooseContactsRequest = 1;
    /**
     * Row id of the entry whose removal is in flight. onAction deletes that local row on success
     * and resets the field to 0 afterwards.
     */
    int pendingRemoveId;
    private Button addButton;
    private SharedPreferences preferences;
    private BlacklistCursorAdapter blacklistAdapter;
    private Cursor blacklistCursor;
    private Handler handler;
    private MenuItem chooseContactItem;
    /**
     * True when onResume should fetch the list from the service. It is cleared when a fetch starts
     * or the chooser returns, and set again by any ADD_ENTRY response.
     */
    private boolean canRefreshList;

    public BlockContactsActivity() {
        applyActionBarSettings();
    }

    public static void applyActionBarSettings() {
        // Joins the app-wide extra prefix with BLACKLIST_URI.
        blacklistUriKey = (AppConstants.getInstance().getExtraPrefix() + "BLACKLIST_URI");
    }

    // Accessors for the helper classes of this activity
    static void requestAddEntries(BlockContactsActivity activity, String[] numbers) {
        activity.addEntries(numbers);
    }

    static void requestRemoveEntry(BlockContactsActivity activity, int id) {
        activity.removeEntry(id);
    }

    @Override
    protected <C extends QueryMap> CharSequence getCapabilitiesSubtitle(C hash) {
        return null;
    }

    @Override
    protected final boolean setSettingsIntentClass(Intent intent) {
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return LayoutIds.block_contacts;
    }

    @Override
    public boolean usesServiceBroadcasts() {
        return true;
    }

    @Override
    protected boolean showSettingsMenuItem() {
        return false;
    }

    @Override
    protected void onDebugMenuCreated(SubMenu sub) {
        super.onDebugMenuCreated(sub);
        // Kept so that onOptionsItemSelected can recognise this debug item by its title.
        this.chooseContactItem = sub.add("Choose Contact");
    }

    @Override
    public void onActionsRegistered(List<String> integrationActions) {
        super.onActionsRegistered(integrationActions);
        // Adds the blacklist response action, which onAction below checks for.
        integrationActions.add(BlacklistService.responseAction);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the contact chooser (request 1) are handled here.
        if (requestCode != 1) {
            return;
        }
        // -1 is Activity.RESULT_OK, meaning a selection was made.
        if (resultCode == -1) {
            // Cleared so that onResume starts no fetch while the add is pending; the ADD_ENTRY
            // response sets it back.
            this.canRefreshList = false;
            // Shows the add progress dialog (id 2), which the ADD_ENTRY response or the failure
            // path removes.
            showDialog(2);
            final String[] numbers = data.getStringArrayExtra("selected_numbers");
            // Hands the selected numbers to BlockNumbersRunnable on the handler created in
            // onCreate.
            this.handler.post(new BlockNumbersRunnable(this, numbers));
            return;
        }
        // A cancelled chooser also leaves the list without an automatic refresh.
        this.canRefreshList = false;
    }

    private void addEntries(String[] numbers) {
        Intent blacklistAddIntent = new Intent(BlacklistService.addEntryAction);
        // The owner number comes from preferences and is an empty string when unset; onResume
        // warns about that case.
        blacklistAddIntent.putExtra(AbstractService.ownerPhoneNumberExtra, this.preferences.getString("ownerPhone", ""));
        // All chosen numbers go out in one request as a String array.
        blacklistAddIntent.putExtra(BlacklistService.phoneNumberExtra, numbers);
        startService(blacklistAddIntent);
    }

    private void removeEntry(int id) {
        Intent blacklistDeleteIntent = new Intent(BlacklistService.removeEntryAction);
        blacklistDeleteIntent.putExtra(BlacklistService.entryIdExtra, id);
        blacklistDeleteIntent.putExtra(AbstractService.ownerPhoneNumberExtra, this.preferences.getString("ownerPhone", ""));
        startService(blacklistDeleteIntent);
    }

    @Override
    public void onAction(Context ctx, Intent intent) {
        super.onAction(ctx, intent);
        // Only BlacklistService responses are handled here; other actions are covered by the
        // superclass call above.
        if (BlacklistService.responseAction.equals(intent.getAction())) {
            BlacklistServiceResponse response = new BlacklistServiceResponse((Parcelable) intent.getParcelableExtra(AbstractService.broadcastResponseExtra));
            // On failure the error dialog (5) is shown and the add, fetch and remove progress
            // dialogs are all removed, because a failure can answer any of the three operations.
            if (response.hasFailed()) {
                showDialog(5, DialogHelper.createErrorBundle(getApplicationContext(), response));
                removeDialog(4);
                removeDialog(this.dialogAddEntry);
                removeDialog(this.dialogFetchList);
                return;
            }
            switch (response.action) {
                case ADD_ENTRY:
                    if (response.isSuccess()) {
                        List<BlacklistEntry> responseEntries = response.getEntries();
                        // Converts each returned entry to ContentValues in list order; i2 only
                        // carries the next index.
                        ContentValues[] cvs = new ContentValues[responseEntries.size()];
                        int i = 0;
                        for (BlacklistEntry entry : responseEntries) {
                            int i2 = i + 1;
                            cvs[i] = entry.toContentValues();
                            i = i2;
                        }
                        // Inserts every returned entry in one bulk call.
                        getContentResolver().bulkInsert(BlacklistProvider.CONTENT_URI, cvs);
                    } else {
                        // A response that neither failed nor succeeded only shows a toast, and no
                        // rows change.
                        runOnUiThread(new AddFailedToastRunnable(this));
                    }
                    removeDialog(2);
                    // Re-enables the fetch in onResume whether or not the add succeeded.
                    this.canRefreshList = true;
                    return;
                case REMOVE_ENTRY:
                    if (response.isSuccess()) {
                        // Deletes the local row by the remembered id; for example, id 7 becomes
                        // CONTENT_URI with 7 appended.
                        getContentResolver().delete(ContentUris.withAppendedId(BlacklistProvider.CONTENT_URI, (long) this.pendingRemoveId), null, null);
                    } else {
                        runOnUiThread(new DeleteFailedToastRunnable(this));
                    }
                    // Reset even after an unsuccessful removal, so the old id is not carried into
                    // the next response.
                    this.pendingRemoveId = 0;
                    removeDialog(4);
                    return;
                case FETCH_LIST:
                    int i3;
                    // Fetched entries are inserted as they come, and no existing rows are deleted
                    // beforehand.
                    List<BlacklistEntry> entries = response.getEntries();
                    ContentValues[] cv = new ContentValues[entries.size()];
                    for (i3 = 0; i3 < entries.size(); i3++) {
                        cv[i3] = entries.get(i3).toContentValues();
                    }
                    getContentResolver().bulkInsert(BlacklistProvider.CONTENT_URI, cv);
                    removeDialog(this.dialogFetchList);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case 1:
                // The args bundle holds the entry's id, number and URI under idKey, numberKey and
                // blacklistUriKey.
                int entryId = args.getInt(this.idKey);
                BlacklistEntry entry = new BlacklistEntry();
                entry.phoneNumber = args.getString(this.numberKey);
                entry.entryUri = args.getString(blacklistUriKey);
                AlertDialog ad = (AlertDialog) dialog;
                ad.setMessage(getString(StringResources.dialog_blacklist_deleteentry, new Object[]{entry.phoneNumber}));
                // -1 is DialogInterface.BUTTON_POSITIVE. The listener is set on each prepare, so
                // the yes button acts on the entry just chosen.
                ad.getButton(-1).setOnClickListener(new DismissAndShowListener(this, dialog, entryId, entry));
                return;
            case 6:
                // The message is a plural string chosen by the number count, with the numbers
                // joined by commas; for example, two numbers appear as "a, b".
                String[] numbers = args.getStringArray(this.numbersKey);
                ((AlertDialog) dialog).setMessage(getResources().getQuantityString(StringIds.settings_blockcontacts_invalid_numbers, numbers.length, TextUtils.join(", ", numbers)));
                return;
            case 5:
                // The error dialog's texts are refreshed from the bundle each time it is shown.
                DialogHelper.applyBundleToDialog((AlertDialog) dialog, args);
                return;
            default:
                super.onPrepareDialog(id, dialog, args);
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean z;
        super.onCreate(savedInstanceState);
        this.handler = new Handler();
        // Mode 0 is Context.MODE_PRIVATE.
        this.preferences = getSharedPreferences("preferences", 0);
        this.addButton = (Button) findViewById(ViewIds.buttonAdd);
        this.addButton.setOnClickListener(this.addClickListener);
        // The list cursor, the adapter and item clicks are set up only in freemessage mode.
        if (this.preferences.getBoolean("freemessage_mode", false)) {
            if (savedInstanceState != null) {
                // Restores the flag after recreation; a fresh start allows an immediate fetch.
                z = savedInstanceState.getBoolean("isCanRefreshList");
            } else {
                z = true;
            }
            this.canRefreshList = z;
            // Queries every blacklist row. This activity owns the cursor and closes it in
            // onDestroy.
            this.blacklistCursor = getContentResolver().query(BlacklistProvider.CONTENT_URI, null, null, null, null);
            this.blacklistAdapter = new BlacklistCursorAdapter(this, this.blacklistCursor);
            getCapabilitiesText().setOnItemClickListener(this.itemClickListener2);
            getCapabilitiesText().setAdapter(this.blacklistAdapter);
            return;
        }
        // 8 is View.GONE, so adding is hidden outside freemessage mode and the empty view says
        // why.
        this.addButton.setVisibility(8);
        ((TextView) findViewById(android.R.id.empty)).setText(StringResources.settings_blockcontacts_nofreemessage);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Resources res;
        switch (id) {
            // Delete confirmation; its message and positive listener are filled in
            // onPrepareDialog, so both start empty here.
            case 1:
                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                ab.setTitle(StringResources.areyousure);
                ab.setMessage("");
                ab.setNegativeButton(StringResources.no, null);
                ab.setPositiveButton(StringResources.yes, null);
                return ab.create();
            // Progress dialogs 2, 3 and 4 differ only in their message: add, fetch and remove.
            case 2:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setTitle(StringResources.dialog_progress_title);
                res = getResources();
                pd.setMessage(res.getString(StringResources.dialog_blacklist_addentry));
                return pd;
            case 3:
                ProgressDialog pd3 = new ProgressDialog(this);
                pd3.setTitle(StringResources.dialog_progress_title);
                res = getResources();
                pd3.setMessage(res.getString(StringResources.dialog_blacklist_fetchlist));
                return pd3;
            case 4:
                ProgressDialog pd2 = new ProgressDialog(this);
                pd2.setTitle(StringResources.dialog_progress_title);
                res = getResources();
                pd2.setMessage(res.getString(StringResources.dialog_blacklist_removeentry));
                return pd2;
            // Error dialog built from the bundle that onAction passes to showDialog.
            case 5:
                AlertDialog.Builder ablvlt = new AlertDialog.Builder(this);
                DialogHelper.setupDialogFromBundle(ablvlt, args);
                return ablvlt.create();
            // Notice for invalid numbers; its message is set in onPrepareDialog.
            case 6:
                AlertDialog.Builder abFinished = new AlertDialog.Builder(this);
                abFinished.setMessage("");
                abFinished.setNeutralButton(StringResources.ok, null);
                return abFinished.create();
            default:
                return super.onCreateDialog(id, args);
        }
    }

    /**
     * Field initialisers run before the constructor body, so both listeners exist by the time
     * onCreate attaches them.
     */
    private View.OnClickListener addClickListener = new ActionLaunchClickListener(this);
    private AdapterView.OnItemClickListener itemClickListener2 = new BlacklistItemClickListener(this);

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 1000 is the no-network dialog that onResume shows; other ids go to the superclass.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case 1000:
                DialogHelper.setupNoNetworkDialog(builder);
                return builder.create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Matches the debug item by title alone, so any item with the same title also launches the
        // chooser.
        if (this.chooseContactItem != null && item.getTitle().equals(this.chooseContactItem.getTitle())) {
            // Reuses the add button's listener with a null view.
            this.addClickListener.onClick(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fetch needs the flag, a connection and a stored owner number; if any one is missing,
        // no fetch starts.
        boolean fetchNow = this.canRefreshList;
        if (!ConnectivityUtil.isOnline(this)) {
            fetchNow = false;
            showDialog(1000);
        }
        String ownerNumber = this.preferences.getString("ownerPhone", "");
        if (TextUtils.isEmpty(ownerNumber)) {
            // 1 is Toast.LENGTH_LONG.
            Toast.makeText(this, getString(StringResources.settings_blockcontacts_ownernumber_empty), 1).show();
            fetchNow = false;
        }
        if (fetchNow) {
            showDialog(3);
            Intent blacklistRefreshIntent = new Intent(BlacklistService.fetchListAction);
            blacklistRefreshIntent.putExtra(AbstractService.ownerPhoneNumberExtra, ownerNumber);
            startService(blacklistRefreshIntent);
            // Cleared so that returning to the screen does not fetch again until an add response
            // arrives.
            this.canRefreshList = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads back.
        outState.putBoolean("isCanRefreshList", this.canRefreshList);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor is opened only in freemessage mode, which is why this null check is needed.
        if (this.blacklistCursor != null) {
            this.blacklistCursor.close();
        }
    }
}
