/*
 * Base activity for the app's screens. It sets up the action bar, builds a shared options menu
 * with help, settings, optional capabilities and debug entries, and records its own lifecycle as a
 * list of ActivityState breadcrumbs. Lifecycle callbacks feed pushBreadcrumb, which folds
 * pause/stop/restart cycles together. The list is saved in onSaveInstanceState, restored in
 * onCreate and handed to the application's logIntent once the activity finishes. Hooks such as
 * applyActionBarConfig, onAction and onActionsRegistered must call through to super, because
 * superCalled is reset before each of them and checked afterwards.
 */
package app.sms.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;

import app.data.model.QueryMap;
import app.messaging.notify.AbstractContactResolver;
import app.messaging.notify.AppLogger;
import app.messaging.notify.PrefsUtil;
import app.messaging.notify.SmsUtils;
import app.messaging.notify.UniqueArrayList;
import app.resources2.MenuIds;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.sender.wizard.WizardStarterActivity;
import app.ui.dialog.UpdateAppDialog;

import android.support.v4.view.MenuItemCompat;

import de.sydevia.mobile.android.smslib.services.ServiceActionRegistry;
import de.sydevia.mobile.android.smslib.services.sms.SmsSendService;
import de.sydevia.mobile.android.smslib.services.update.ApplicationUpdateService;
import de.sydevia.mobile.android.smslib.view.CapabilitiesActionView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Implements IntentSender so a ServiceBroadcastReceiver can deliver to onAction,
 * QueryMap.ChangeListener through onChanged, and the popup callback through
 * onUpdateCapabilitiesPopup.
 */
public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity
    implements IntentSender, QueryMap.ChangeListener, CapabilitiesActionView.PopupListener {

    /**
     * Created lazily by trackMenuItem; refreshOptionsMenu posts a refresh only once this set
     * exists.
     */
    HashSet<MenuItem> trackedMenuItems;

    @Deprecated
    protected AbstractContactResolver appState;

    /**
     * Reset to false before a hook runs, set to true by the base implementation of that hook, and
     * checked by checkSuperCalled, which throws IllegalStateException if it is still false.
     */
    private boolean superCalled;

    /**
     * Holds the broadcast actions a subclass adds in onActionsRegistered, plus the two
     * capabilities actions; it becomes the receiver's IntentFilter in onCreate.
     */
    private List<String> actions;
    /**
     * Stays null unless the capabilities menu is used, so ServiceBroadcastReceiver then has no
     * extra listener.
     */
    private ActionReceiver receiverListener;

    private AppContextWrapper helper;

    /**
     * Set only by setupCapabilitiesPopup, so it is null until an options menu with the
     * capabilities item is built; every use checks for null.
     */
    protected CapabilitiesActionView capabilitiesPopup;

    /**
     * Created in onCreate with capacity 5, then refilled from the saved bundle when the activity
     * is recreated.
     */
    private ArrayList<ActivityState> breadcrumbs;

    /**
     * Normally the last breadcrumb, but onStart and onResume may reassign it directly without
     * adding to the list.
     */
    private ActivityState currentCrumb;

    /**
     * True from onResume until onPause.
     */
    private boolean resumed;

    private ServiceBroadcastReceiver serviceReceiver;

    /**
     * Popup state read from the saved bundle in onCreate and applied when the popup is built in
     * setupCapabilitiesPopup, which happens later, during menu creation.
     */
    private Parcelable pendingCapabilitiesState;

    /**
     * True from startCapabilitiesRefresh until a refresh or error broadcast is handled; while it
     * is true, updateCapabilitiesView sets the value but leaves the progress display in place.
     */
    private boolean refreshPending;

    /**
     * Created in onCreate; refreshOptionsMenu posts its work here instead of running it inside the
     * menu callback.
     */
    private Handler refreshHandler;
    @TargetApi(14)
    private void colorMenuTitles(Menu menu) {
        // Titles are recolored only on API 14+ devices that have a hardware menu key.
        if (Build.VERSION.SDK_INT >= 14 && ViewConfiguration.get(getApplicationContext())
            .hasPermanentMenuKey()) {

            // Reads actionMenuTextColor from the current theme; def is returned when the theme
            // does not resolve it.
            TypedArray titleColor = getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionMenuTextColor });
            int def = 0xff00ff;
            int foreground = titleColor.getColor(0, def);
            // The TypedArray must be recycled once the color has been read.
            titleColor.recycle();

            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Items without a title are left unchanged.
                if (item.getTitle() == null) {
                    continue;
                }

                String originalTitle = item.getTitle().toString();
                SpannableString stitle = new SpannableString(originalTitle);
                // The span covers the whole title, from 0 to its length.
                stitle.setSpan(new ForegroundColorSpan(foreground), 0,
                        originalTitle.length(), 0);
                menu.getItem(i).setTitle(stitle);
            }
        }
    }

    /**
     * Appends a lifecycle crumb after folding half cycles. For example, with [start, resume,
     * pause], pushing stop drops pause to give [start, resume, stop]; pushing restart then drops
     * stop and ends with [start, resume, restart].
     */
    private void pushBreadcrumb(ActivityState breadcrumb) {

        // check for half of state cycles
        int size = breadcrumbs.size();
        if (size >= 2) {
            // These folds apply only when at least two crumbs are already present.
            if (ActivityState.stopState.equals(breadcrumb)
                    && ActivityState.pauseState.equals(breadcrumbs.get(size - 1))) {
                breadcrumbs.remove(size - 1);
            } else if (ActivityState.restartState.equals(breadcrumb)
                    && ActivityState.stopState.equals(breadcrumbs.get(size - 1))) {
                breadcrumbs.remove(size - 1);
            } else if (ActivityState.configChangeState.equals(breadcrumb)
                    && ActivityState.stopState.equals(breadcrumbs.get(size - 1))) {
                // On configChange after stop, the stop crumb is dropped and configChange is added
                // here. The repeat check below then finds it as the last entry and replaces it
                // with a retained clone: [start, resume, stop] becomes [start, resume,
                // configChange].
                breadcrumbs.remove(size - 1);

                size = breadcrumbs.size();
                if (size > 1
                        && !ActivityState.configChangeState.equals(breadcrumbs
                            .get(size - 1))) {
                    breadcrumbs.add(breadcrumb);
                }
            }
        }

        // a repeated crumb replaces the last one with a retained copy
        size = breadcrumbs.size();
        // A crumb equal to the last one does not grow the list; the last entry is removed and
        // re-added as a clone marked by retain().
        if (size > 0 && breadcrumb.equals(breadcrumbs.get(size - 1))) {
            breadcrumb = breadcrumbs.remove(size - 1).clone();
            breadcrumb.retain();
        }

        breadcrumbs.add(breadcrumb);
        // After every push, currentCrumb is the last entry.
        currentCrumb = breadcrumbs.get(breadcrumbs.size() - 1);
    }

    /**
     * Handles only the two capabilities actions. Any other action returns early and leaves
     * refreshPending unchanged.
     */
    void handleServiceBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        if (SmsSendService.capabilitiesErrorAction.equals(action)) {
            showCapabilitiesEmpty();
            onServiceCancelled();
        } else if (SmsSendService.capabilitiesRefreshedAction.equals(action)) {

            // The refreshed broadcast carries the raw response in "responseBody", which the
            // application's event logger parses before the popup reads it.
            String responseBody = intent
                    .getStringExtra("responseBody");

            SmsApplication application = (SmsApplication)getApplication();
            application.getEventLogger().parseQuery(responseBody);

            // always refresh status view when provider refresh
            CapabilitiesActionView statusView = capabilitiesPopup;
            if (null != statusView) {
                statusView.setValue(getCapabilitiesText());
                statusView.showValue();
            }

            onServiceResponse();
        } else {
            return;
        }
        // Clearing the flag lets later updateCapabilitiesView calls show values again.
        refreshPending = false;
    }

    private void checkForAppUpdate() {
        // An already configured app skips the check and goes through dismissAndFinish, which
        // finishes the activity when shouldFinishOnExit allows it.
        if (AppConstants.getInstance().isConfigured()) {
            dismissAndFinish();
            return;
        }
        SharedPreferences preferences = PrefsUtil.getPreferences(this, "update");
        // A stored time of 0 is the default, so the first run always counts as due.
        long nextCheck = preferences.getLong("appUpdateNextChecked", 0L);
        boolean checkDue = System.currentTimeMillis() >= nextCheck;
        // The installed version is checked whether or not a pull is due.
        ApplicationUpdateService.checkInstalledVersion(this, preferences);
        if (checkDue) {
            startService(new Intent(ApplicationUpdateService.ACTION_PULL));
        } else {
            // When no pull is due, a stored positive status that has not been notified yet brings
            // back the update dialog, unless a fragment with that tag is already showing.
            int updateStatus = preferences.getInt("appUpdateStatus", 0);
            if (updateStatus > 0 && !preferences.getBoolean("appUpdateNotified", false)
                    && getSupportFragmentManager().findFragmentByTag("UpdateAppDialogFragment") == null) {
                AppLogger.logVerbose("LibActivity", "showing the last force update");
                UpdateAppDialog.newInstanceFromPreferences(preferences, updateStatus).showIfNotVisible(getSupportFragmentManager());
            }
        }
    }

    /**
     * Tries the subclass subtitle first, then the provider's own label when it is an ItemView;
     * returns null without a provider.
     */
    private CharSequence getCapabilitiesText() {
        QueryMap source = getCapabilitiesProvider();
        CharSequence text;
        if (null != source) {
            text = getCapabilitiesSubtitle(source);
            if (null == text && source instanceof QueryMap.ItemView) {
                text = ((QueryMap.ItemView)source).getLabel();
            }
        } else {
            text = null;
        }
        return text;
    }

    private void applyActionBarSettings() {
        // Without an action bar the hook is not called, so no super check happens.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            superCalled = false;
            applyActionBarConfig(actionBar);
            checkSuperCalled();
        }
    }

    private void checkSuperCalled() {
        if (!superCalled) {
            throw new IllegalStateException(this.getComponentName()
                    .toShortString() + " did not call through to super!");
        }
    }

    protected Uri getHelpUri() {
        return Uri.parse(AppConstants.getInstance().getDeliveryAction());
    }

    /**
     * Creates one wrapper per activity on first use and returns the same one after that.
     */
    public final AppContextWrapper getHelper() {
        if (helper == null) {
            helper = new AppContextWrapper(this);
        }
        return helper;
    }

    public final Context getDialogContext() {
        // On Honeycomb and later this is the activity itself; below that it is wrapped in
        // Theme_Dialog.
        return this.getThemedContext(android.R.style.Theme_Dialog);
    }

    /**
     * Update checks also require AppConstants to report premium; see onPostResume.
     */
    protected boolean shouldCheckForUpdate() {
        return true;
    }

    protected boolean shouldCheckUsagePreconditions() {
        return true;
    }

    public boolean shouldFinishOnExit() {
        return true;
    }

    /**
     * Together with hasCapabilitiesMenu, this decides in onCreate whether a broadcast receiver is
     * registered.
     */
    public boolean usesServiceBroadcasts() {
        return false;
    }

    protected boolean shouldShowHomeAsUp() {
        return false;
    }

    protected boolean shouldShowTitle() {
        return false;
    }

    protected boolean shouldShowIcon() {
        return false;
    }

    protected boolean shouldShowHomeButton() {
        return false;
    }

    /**
     * With the default icon setting of false, a true value here makes applyActionBarConfig show
     * the logo.
     */
    protected boolean shouldShowLogo() {
        return true;
    }

    protected boolean hasCapabilitiesMenu() {
        return false;
    }

    protected boolean showDebugMenu() {
        return true;
    }

    protected boolean showHelpMenuItem() {
        return true;
    }

    protected boolean showSettingsMenuItem() {
        return true;
    }

    protected void navigateUp() {
        // Navigates up within the current task, or rebuilds the parent back stack when NavUtils
        // says the task must be recreated.
        Intent myIntent = NavUtils.getParentActivityIntent(this);
        if (!NavUtils.shouldUpRecreateTask(this, myIntent)) {
            NavUtils.navigateUpTo(this, myIntent);
        } else {
            TaskStackBuilder.create(this).addParentStack(this).startActivities();
        }
    }

    protected void onServiceCancelled() {
    }

    protected void onServiceResponse() {
    }

    protected void onFinishedLoading() {
    }

    protected void onPreCreate() {
    }

    /*
     * we use this pair of methods to ensure that the derived Activity has
     * called through to the super class. The Activity is in an undefined state
     * if it doesn't.
     */
    void endServiceReceive() {
        // ServiceBroadcastReceiver calls beginServiceReceive before target.onAction and this
        // method after it, so an onAction override that skipped super throws here.
        checkSuperCalled();
    }

    void beginServiceReceive() {
        superCalled = false;
    }

    protected void applyContentView() {
        setContentView(getLayoutResId());
    }

    protected final void updateCapabilitiesView() {
        SmsApplication application = (SmsApplication)getApplication();
        // The popup shows data only when the event logger has data and the popup exists; otherwise
        // it falls back to the empty message, which also does nothing without a popup.
        if (application.getEventLogger().isNotEmpty() && null != capabilitiesPopup) {
            capabilitiesPopup.setValue(getCapabilitiesText());
            // While a refresh is pending, the value is stored but the progress display from
            // startCapabilitiesRefresh stays visible.
            if (!refreshPending) {
                capabilitiesPopup.showValue();
            }
        } else {
            showCapabilitiesEmpty();
        }
    }

    protected final void showCapabilitiesEmpty() {
        if (null != capabilitiesPopup) {
            capabilitiesPopup.setValue(getString(StringResources.capabilities_empty));
            capabilitiesPopup.showValue();
        }
    }

    /**
     * The default null lets getCapabilitiesText fall back to the provider's label.
     */
    protected <T extends QueryMap> CharSequence getCapabilitiesSubtitle(T args) {
        return null;
    }

    @Override
    public void onAction(Context context, Intent intent) {
        // Overrides must call super; see beginServiceReceive and endServiceReceive.
        superCalled = true;
    }

    public void onActionsRegistered(List<String> actions) {
        // Subclasses add their broadcast actions to the list; onCreate throws
        // IllegalStateException if super is not reached.
        superCalled = true;
    }

    /**
     * With the defaults (logo true, icon false, home-as-up false, title false), home is shown
     * using the logo, the home button stays disabled, the placeholder logo is set when its id is
     * non-zero, and the title is hidden.
     */
    protected void applyActionBarConfig(ActionBar actionBar) {
        boolean showLogo = shouldShowLogo();
        boolean showIcon = shouldShowIcon();
        boolean showHomeAsUp = shouldShowHomeAsUp();
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        // The home-button setting applies only when home-as-up is off.
        if (!showHomeAsUp) {
            actionBar.setHomeButtonEnabled(shouldShowHomeButton());
        }

        actionBar.setDisplayShowHomeEnabled(showLogo || showIcon);
        actionBar.setDisplayUseLogoEnabled(showLogo && !showIcon);

        if (showLogo && !showIcon) {
            int placeholder = ((SmsApplication)getApplication())
                    .getPlaceholderLayout();
            if (0 != placeholder) {
                actionBar.setLogo(placeholder);
            }
        }

        if (shouldShowTitle()) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getTitleText());
        } else {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Overrides must call super, because applyActionBarSettings checks this flag right after
        // the call.
        superCalled = true;
    }

    protected final void trackMenuItem(Menu menu, int idx) {
        // The set is created even when the menu or item is missing, which is enough to make
        // refreshOptionsMenu start posting.
        if (null == trackedMenuItems) {
            trackedMenuItems = new HashSet<MenuItem>();
        }
        MenuItem menuItem;
        if (null != menu && null != (menuItem = menu.findItem(idx))) {
            trackedMenuItems.add(menuItem);
        }
    }

    protected void updateMenuItemIcon(MenuItem menuItem) {
        if (menuItem.isVisible()) {
            Drawable drawable = menuItem.getIcon();
            if (null != drawable) {
                // Visible items get full alpha when enabled and half alpha (128 of 255) when
                // disabled; hidden items are not touched.
                drawable.setAlpha(menuItem.isEnabled() ?
                        255 : 128);
            }
        }
    }

    @Deprecated
    public void setActionBarTitle(CharSequence title) {
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Shows progress, asks the send service for capabilities, and marks a refresh as pending until
     * handleServiceBroadcast sees the refresh or error broadcast.
     */
    protected final void startCapabilitiesRefresh() {
        if (null != capabilitiesPopup) {
            capabilitiesPopup.showProgress();
        }
        startService(new Intent(SmsSendService.smsCapabilitiesAction));
        refreshPending = true;
    }

    protected void setupCapabilitiesPopup(MenuItem item) {
        SmsApplication application = (SmsApplication)getApplication();
        QueryMap source = application.getEventLogger();
        // The event logger must also implement QueryMap.ItemView, because the popup's layout and
        // binding come from it; otherwise this throws.
        if (!(source instanceof QueryMap.ItemView)) {
            throw new RuntimeException(source.getClass().getSimpleName()+" must implement "+QueryMap.ItemView.class.getSimpleName());
        }

        int layout = ((QueryMap.ItemView)source).getLayoutResId();
        CapabilitiesActionView popup = new CapabilitiesActionView(this, layout,
                item.getTitle());

        capabilitiesPopup = popup;
        // Restores popup state saved before recreation; this may be null on a fresh start.
        popup.restoreState(pendingCapabilitiesState);

        if (source.isNotEmpty()) {
            // Existing data is given to the popup as a pending value instead of waiting for a
            // refresh.
            popup.setPendingValue(getCapabilitiesText());
        }

        popup.setClickListener(new HideKeyboardClickListener2(this));
        popup.setInflateListener(new ContactItemClickListener(this));
        popup.setPopupListener(this);

        // The popup replaces the item's normal view as its action provider.
        MenuItemCompat.setActionProvider(item, popup);
    }

    protected void onDebugMenuCreated(SubMenu subMenu) {
    }

    protected void onDebugMenuPrepared(SubMenu subMenu) {
    }

    protected boolean isPermissionGranted(String permission) {
        boolean granted = SmsUtils.hasPermission(this, permission);
        return granted;
    }

    protected final void refreshOptionsMenu() {
        if (null != trackedMenuItems) {
            // The MenuItemsRunnable runs later on the handler's looper, not inside
            // onPrepareOptionsMenu.
            refreshHandler.post(new MenuItemsRunnable(this));
        }
    }

    protected boolean canStartService(Intent i) {
        // The result only decides whether startService logs an error; it does not block the start.
        boolean isExplicitIntentSet = ServiceActionRegistry
                .resolveIntentClass(this, i);
        return isExplicitIntentSet;
    }

    protected CharSequence getTitleText() {
        return "";
    }

    protected final ComponentClasses getConfig() {
        SmsApplication application = SmsApplication
                .getInstance();
        ComponentClasses config = application.getComponentClasses();
        return config;
    }

    /**
     * The cast is unchecked, so a T that does not match the event logger's type fails with
     * ClassCastException where the caller uses it.
     */
    protected <T extends QueryMap> T getCapabilitiesProvider() {
        SmsApplication application = (SmsApplication)getApplication();
        QueryMap source = application.getEventLogger();
        return (T)source;
    }

    public final Context getThemedContext(final int theme) {
        // ensure the correct theme for Android 2.x
        Context context = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? this
                : new ContextThemeWrapper(this, theme);
        return context;
    }

    protected void onCapabilitiesMenuItem(MenuItem item) {
    }

    protected boolean setHomeIntentClass(Intent intent) {
        // Points the intent at the configured component class and reports that an explicit class
        // was set.
        intent.setClass(this, getConfig().getServiceClass());
        return true;
    }

    protected boolean setListIntentClass(Intent intent) {
        intent.setClass(this, getConfig().getAlarmClass());
        return true;
    }

    /**
     * Sets the class the settings menu item launches.
     */
    protected boolean setSettingsIntentClass(Intent intent) {
        // A false return makes onOptionsItemSelected treat the settings item as unhandled.
        intent.setClass(this, getConfig().getFragmentClass());
        return true;
    }

    protected abstract int getLayoutResId();

    protected final void dismissDialogSafely(int id) {
        try {
            this.dismissDialog(id);
        } catch (IllegalArgumentException iae) {

        }
    }

    @Override
    public void onChanged() {
        CharSequence value = getCapabilitiesText();
        // Only replaces the text; unlike handleServiceBroadcast, it does not call showValue, and a
        // null text leaves the popup unchanged.
        if (null != value && null != capabilitiesPopup) {
            capabilitiesPopup.setValue(value);
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // This runs after setContentView, so action bar settings are applied once the layout is in
        // place.
        applyActionBarSettings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // onPreCreate runs before the framework's onCreate, so it comes ahead of any layout or
        // state restore.
        onPreCreate();
        super.onCreate(savedInstanceState);

        applyContentView();

        appState = AbstractContactResolver.getInstance();

        refreshHandler = new Handler();

        boolean usesCapabilities = hasCapabilitiesMenu();
        if (this.usesServiceBroadcasts() || usesCapabilities) {
            actions = new UniqueArrayList<String>();
            superCalled = false;
            // The hook fills actions; a subclass that skips super makes checkSuperCalled throw
            // before any receiver exists.
            onActionsRegistered(actions);
            checkSuperCalled();

            receiverListener = null;
            if (usesCapabilities) {
                receiverListener = new BroadcastCallbackForwarder(this);
                actions.add(SmsSendService.capabilitiesRefreshedAction);
                actions.add(SmsSendService.capabilitiesErrorAction);
            }
            // The receiver is registered only if at least one action was collected. The permission
            // argument means only senders holding that permission are delivered.
            if (actions.size() > 0) {
                serviceReceiver = new ServiceBroadcastReceiver(this,
                        receiverListener);
                IntentFilter filter = new IntentFilter();
                for (String action : actions) {
                    filter.addAction(action);
                }
                String broadcastAction = AppConstants.getInstance()
                        .getComponentAction(ComponentType.BROADCAST);
                registerReceiver(serviceReceiver, filter, broadcastAction,
                        null);
            }
        }

        // Breadcrumbs always start empty here and are refilled only from a bundle saved under the
        // key below.
        breadcrumbs = new ArrayList<ActivityState>(5);

        if (null != savedInstanceState) {
            if (savedInstanceState
                    .containsKey("de.sydevia.mobile.android.smslib.app.LibActivity")) {
                Bundle appState = savedInstanceState
                        .getBundle("de.sydevia.mobile.android.smslib.app.LibActivity");

                ArrayList<ActivityState> crumbs = appState
                        .getParcelableArrayList("state:Breadcrumbs");
                if (null != crumbs) {
                    breadcrumbs.addAll(crumbs);
                }
                if (breadcrumbs.size() > 0) {
                    currentCrumb = breadcrumbs.get(breadcrumbs.size() - 1);
                }
                // The popup is not built until the menu is created, so its state is held here
                // until then.
                pendingCapabilitiesState = appState
                        .getParcelable("state:CapabilitiesActionProvider");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Help and settings come from the base menu and are removed afterwards when their hooks
        // return false.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(MenuIds.menu_base, menu);

        if (!showHelpMenuItem()) {
            menu.removeItem(ViewIds.menuItemHelp);
        }
        if (!showSettingsMenuItem()) {
            menu.removeItem(ViewIds.menuItemSettings);
        }

        if (hasCapabilitiesMenu()) {
            getMenuInflater().inflate(MenuIds.menu_base_capabilities, menu);
            MenuItem statusItem = menu.findItem(ViewIds.menuItemCapabilities);
            if (null != statusItem) {
                setupCapabilitiesPopup(statusItem);
            }
        }

        if (AppConstants.getInstance().isDebug()) {
            if (showDebugMenu()) {
                // Assumes the debug menu contains the menuDebug item with a submenu.
                getMenuInflater().inflate(MenuIds.debug_menu, menu);

                MenuItem debugItem = menu.findItem(ViewIds.menuDebug);
                onDebugMenuCreated(debugItem.getSubMenu());
            }
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the popup and unregisters the service receiver registered in onCreate.
        if (null != capabilitiesPopup) {
            capabilitiesPopup.dismiss();
        }
        if (null != serviceReceiver) {
            unregisterReceiver(serviceReceiver);
        }
        // When finishing, the whole breadcrumb history goes to the application. Otherwise the
        // instance is being destroyed without finish(), and a configChange crumb is pushed.
        if (isFinishing()) {
            SmsApplication application = (SmsApplication)getApplication();
            application.logIntent(this, breadcrumbs
                    .toArray(new ActivityState[breadcrumbs.size()]));
        } else {
            pushBreadcrumb(ActivityState.configChangeState);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // The debug copy returns its own success as the handled result.
        if (item.getItemId() == ViewIds.menuDebug_CopyDatabaseToSD) {
            boolean status = SmsUtils.copyDatabaseToExternal(this);
            return status;
        } else if (itemId == ViewIds.menuItemHelp) {
            // Help opens getHelpUri with ACTION_VIEW.
            Intent i = new Intent(Intent.ACTION_VIEW, getHelpUri());
            startActivity(i);
            return true;
        } else if (item.getItemId() == ViewIds.menuItemSettings) {
            Intent intent = new Intent();
            // Settings starts only if setSettingsIntentClass reports an explicit class.
            boolean isExplicitIntentSet = setSettingsIntentClass(intent);
            if (isExplicitIntentSet) {
                startActivity(intent);
                return true;
            }
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;
        // the receiver may already be unregistered
        try {
            // Unregisters the force-update receiver registered in onResume, keeping the two calls
            // paired.
            unregisterReceiver(resumeReceiver);
        } catch (IllegalArgumentException iae) {

        }

        // A following onStop replaces this pause crumb with stop.
        pushBreadcrumb(ActivityState.pauseState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The update check needs both the hook and AppConstants reporting premium.
        if (shouldCheckForUpdate() && AppConstants.getInstance()
            .isPremium()) {
            checkForAppUpdate();
        }

        if (shouldCheckUsagePreconditions()) {
            checkUsagePreconditions();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Tracked menu items are refreshed on every prepare, after a post to refreshHandler.
        refreshOptionsMenu();

        // The debug group is removed unless this is a debug build and the hook allows it.
        if (AppConstants.getInstance().isDebug() && showDebugMenu()) {
            MenuItem debugItem = menu.findItem(ViewIds.menuDebug);
            onDebugMenuPrepared(debugItem.getSubMenu());
        } else {
            menu.removeGroup(ViewIds.menuGroupDebug);
        }
        if (AppConstants.getInstance().isTablet()) {
            colorMenuTitles(menu);
        }
        return true;
    }

    /**
     * Called after {@link #onStop() onStop} when an Activity instance is about
     * to be started again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // pushBreadcrumb turns a stop-then-restart pair into a single restart crumb.
        pushBreadcrumb(ActivityState.restartState);
    }

    /**
     * Called when the user returns back to this Activity, in reverse order to
     * onPause()
     */
    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;
        IntentFilter resumeFilter = new IntentFilter();
        resumeFilter.addAction(AppConstants.getInstance().getForceUpdateAction());
        String broadcastAction = AppConstants.getInstance()
                .getComponentAction(ComponentType.BROADCAST);
        // Registered again on every resume with the same broadcast permission as the service
        // receiver, and unregistered in onPause.
        registerReceiver(resumeReceiver, resumeFilter, broadcastAction, null);

        // directly after a start or restart the crumb is replaced, not pushed
        if (ActivityState.startState.equals(currentCrumb)
                || ActivityState.restartState.equals(currentCrumb)) {
            // Only the currentCrumb field changes here; the list keeps its last entry.
            currentCrumb = ActivityState.resumeState;
        } else {
            pushBreadcrumb(ActivityState.resumeState);
        }

        if (hasCapabilitiesMenu()) {
            // The cached value is shown first; startCapabilitiesRefresh then shows progress over
            // it until the service responds.
            updateCapabilitiesView();

            startCapabilitiesRefresh();
        }
    }

    /**
     * Initialized when the instance is constructed, so it exists before the first onResume.
     */
    private BroadcastReceiver resumeReceiver = new ForceUpdateReceiver(this);

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys must match the ones onCreate reads; popup state is saved only when a popup exists.
        Bundle appState = new Bundle();
        appState.putParcelableArrayList("state:Breadcrumbs", breadcrumbs);
        CapabilitiesActionView popup = capabilitiesPopup;
        if (null != popup) {
            appState.putParcelable("state:CapabilitiesActionProvider",
                    popup.saveState());
        }

        outState.putBundle(
                "de.sydevia.mobile.android.smslib.app.LibActivity",
                appState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // An empty list means this instance restored no crumbs, so its first start is logged to
        // the application.
        if (0 == breadcrumbs.size()) {
            ((SmsApplication)getApplication()).logIntent(this,
                    ActivityState.startState);
        }

        // After a config change or a restart, start replaces currentCrumb instead of adding a new
        // crumb.
        if (ActivityState.configChangeState.equals(currentCrumb)
                || ActivityState.restartState.equals(currentCrumb)) {
            currentCrumb = ActivityState.startState;
        } else {
            pushBreadcrumb(ActivityState.startState);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // This stop crumb replaces a directly preceding pause.
        pushBreadcrumb(ActivityState.stopState);
    }

    @Override
    public void onUpdateCapabilitiesPopup(View view) {
        QueryMap source = getCapabilitiesProvider();
        // Binds the popup view only when the provider is an ItemView; otherwise the view is left
        // as inflated.
        if (source instanceof QueryMap.ItemView) {
            ((QueryMap.ItemView)source).bind(this, view);
        }
    }

    @Override
    public ComponentName startService(Intent service) {
        // For app intents that canStartService cannot resolve to an explicit class, an error with
        // a fresh stack trace is logged; the service is started either way.
        if (ServiceActionRegistry.isAppIntent(service)) {
            boolean hasClass = canStartService(service);
            if (!hasClass) {
                final IllegalStateException bundleDebugException = new IllegalStateException();
                AppLogger.logInfoWithError2("LibActivity", "Service start isn't explicit! "+service.toString(), bundleDebugException);
            }
        }
        ComponentName result = super.startService(service);
        return result;
    }

    protected void checkUsagePreconditions() {
        AppLogger.logVerbose("LibActivity", "checkUsagePreconditions - "
            + this.getClass().getName());
        SmsApplication application = (SmsApplication)this.getApplication();
        ComponentClasses components = application.getComponentClasses();

        List<Class<?>> missingList = new ArrayList<Class<?>>();
        boolean isDefaultSms = SmsUtils.isDefaultSmsApp(this
            .getApplicationContext());

        // Adds the job wizard when the app is not the default SMS app, and the notification wizard
        // when permissions are missing. For example, a non-default app with all permissions gets a
        // one-entry list.
        if (!isDefaultSms) {
            Class<?> testClass;
            if (null != (testClass = components.getJobClass())) {
                missingList.add(testClass);
            }
        }
        boolean hasPromptCancelled = application
            .hasMissingPermissions();
        if (hasPromptCancelled) {
            Class<?> testClass;
            if (null != (testClass = components.getNotificationClass())) {
                missingList.add(testClass);
            }
        }

        if (!missingList.isEmpty()) {
            String[] missingClasses = new String[missingList.size()];
            for (int i = 0; i < missingList.size(); i++) {
                missingClasses[i] = missingList.get(i).getName();
            }

            // Without a sync class no wizard is started, even when the list is not empty.
            Class<?> testClass = components.getSyncClass();
            if (null != testClass) {
                Intent intent = new Intent();
                intent.setClass(this, testClass);
                intent.setAction(WizardStarterActivity.START_WIZARDS_ACTION);
                // Passes the wizard class names, asks to finish at the end, and quits on abort.
                intent.putExtra(WizardStarterActivity.EXTRA_WIZARD_LIST,
                    missingClasses);
                intent.putExtra(
                    WizardStarterActivity.EXTRA_FINISH_WIZARD_AT_END, true);
                intent.putExtra(
                    WizardStarterActivity.QUIT_ON_ABORT, true);
                this.startActivity(intent);
            }
        }
    }

    public final void dismissAndFinish() {
        // Configured is recorded before finishing, so a later checkForAppUpdate takes its early
        // exit.
        AppConstants.getInstance().setConfigured(true);
        if (shouldFinishOnExit()) {
            finish();
        }
    }
}
