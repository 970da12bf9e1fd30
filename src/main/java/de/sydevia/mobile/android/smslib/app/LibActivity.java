package de.sydevia.mobile.android.smslib.app;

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
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.fragments.UpdateAppDialogFragment;
import de.sydevia.mobile.android.smslib.model.AbstractCapabilitesInfo;
import de.sydevia.mobile.android.smslib.services.ServiceImplRouter;
import de.sydevia.mobile.android.smslib.services.sms.SMSSendService;
import de.sydevia.mobile.android.smslib.services.update.ApplicationUpdateService;
import de.sydevia.mobile.android.smslib.util.Data;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.NoDuplicateArrayList;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;
import de.sydevia.mobile.android.smslib.util.Utils;
import de.sydevia.mobile.android.smslib.view.CapabilitiesActionProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Base activity for the library screens. Subclasses supply the layout, choose action bar and menu
 * features through the isShow/isUpdate hooks, and must call super in getServiceBroadcastActions,
 * onReceiveServiceBroadcast and onPrepareActionBar, or an IllegalStateException is thrown.
 */
public abstract class LibActivity extends SherlockFragmentActivity implements ILibActivity, AbstractCapabilitesInfo.ICapabilitiesChangedListener, CapabilitiesActionProvider.OnUpdateCapabilitiesPopup {
	private static final String TAG = "LibActivity";
	private static final String STATE = "de.sydevia.mobile.android.smslib.app.LibActivity";
	@Deprecated
	protected Data data;

	private Handler handler;
	private boolean superCalled;
	private LibActivityServiceBroadcastReceiver serviceBroadcastReceiver;
	private List<String> serviceBroadcastActionList;
	private IPrivateServiceBroadcastHandler privateBroadcastHandler;
	private boolean capabilitiesRefeshing;
	private boolean isVisible;
	private LibContext libContext;
	private HashSet<MenuItem> managedActionBarItems;
	protected CapabilitiesActionProvider capabilitiesActionProvider;
	private Parcelable capabilitiesActionProviderState;
	private static final String STATE_CAPABILITIES_ACTION_PROVIDER = "state:CapabilitiesActionProvider";
	private ArrayList<Breadcrumb> allBreadcrumbs;
	private static final String STATE_BREADCRUMBS = "state:Breadcrumbs";
	private Breadcrumb lastBreadcrumb;
	private long lastBreadcrumbTime;

	/**
	 * Shows the update dialog when a force update broadcast arrives while this activity is
	 * resumed. No dialog is shown if the update was already notified or a dialog with the same tag
	 * is on screen, so repeated broadcasts never stack dialogs.
	 */
	private BroadcastReceiver forceUpdateResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			SharedPreferences prefs = PreferencesHelper.get(LibActivity.this, "update");
			int updateStatus = prefs.getInt("appUpdateStatus", 0);
			boolean notified = prefs.getBoolean("appUpdateNotified", false);
			Log.d(TAG, "received forceupdate broadcast, old? "+notified);
			if(notified == false) {
				if(getSupportFragmentManager().findFragmentByTag("UpdateAppDialogFragment") == null) {
					Log.d(TAG, "received new force update");
					UpdateAppDialogFragment f = UpdateAppDialogFragment.newInstance(prefs, updateStatus);
					f.show(getSupportFragmentManager());
				}
			}
		};
	};

	/**
	 * returns the router used by {@link #onStartHomeActivity(Intent)}, {@link #onStartRecommendActivity(Intent)} , {@link #onStartSettingsActivity(Intent)}
	 * @return the application's ActivityImplRouter
	 */
	protected final ActivityImplRouter getActivityImplRouter() {
		return SmsLibApplication.getInstance().getActivityImplRouter();
	}
	
	/**
	 * 
	 * @param intent
	 * @return true if a implementation is found
	 */
	protected boolean onStartHomeActivity(Intent intent) {
		// Always returns true; the target class comes from the application's router.
		Class c = getActivityImplRouter().getHomeOverviewClass();
		intent.setClass(this, c);
		return true;
	}
	
	/**
	 * 
	 * @param intent
	 * @return true if a implementation is found
	 */
	protected boolean onStartSettingsActivity(Intent intent) {
		Class c = getActivityImplRouter().getSettingsClass();
		intent.setClass(this, c);
		return true;
	}
	
	/**
	 * 
	 * @param intent
	 * @return true if a implementation is found
	 */
	protected boolean onStartRecommendActivity(Intent intent) {
		Class c = getActivityImplRouter().getRecommendClass();
		intent.setClass(this, c);
		return true;
	}
	
	/**
	 * 
	 * @param intent
	 * @return true if a implementation is found
	 */
	protected boolean onStartContactSelectionActivity(Intent intent) {
		Class c = getActivityImplRouter().getContactSelectionClass();
		intent.setClass(this, c);
		return true;
	}
	
	/**
	 * 
	 * @param intent
	 * @return true if a implementation is found
	 * @deprecated
	 */
	@Deprecated
	protected boolean onStartInfoActivity(Intent intent) {
		return false;
	}
	
	protected Uri getCurrentHelpUri() {
		return Uri.parse(ApplicationConstants.getInstance().getUrlHelp());
	}
	
	/**
	 * Part of the super-call check: callers clear superCalled, invoke an overridable hook whose
	 * base version sets it, then call this.
	 */
	private void throwIfSuperNotCalled() {
		if (!superCalled) {
			throw new IllegalStateException(getComponentName().toShortString() + " did not call through to super!");
		}
	}
	
	/**
	 * Appends a lifecycle step and keeps the trail short. With at least two entries, STOP replaces
	 * a trailing PAUSE, and RESTART or CONFIGCHANGE replaces a trailing STOP. Example: [START,
	 * PAUSE] + STOP gives [START, STOP], and RESTART then gives [START, RESTART].
	 */
	private void leaveBreadcrumb(Breadcrumb breadcrumb) {
		int sizeBreadcrumbs = allBreadcrumbs.size();
		
		Breadcrumb finalBreadcrum = breadcrumb;
		if (sizeBreadcrumbs >= 2) {
			if (Breadcrumb.STOP.equals(finalBreadcrum)) {
				if (Breadcrumb.PAUSE.equals(allBreadcrumbs.get(sizeBreadcrumbs - 1))) {
					allBreadcrumbs.remove(sizeBreadcrumbs - 1);
				}
			} else if (Breadcrumb.RESTART.equals(finalBreadcrum)) {
				if (Breadcrumb.STOP.equals(allBreadcrumbs.get(sizeBreadcrumbs - 1))) {
					allBreadcrumbs.remove(sizeBreadcrumbs - 1);
				}
			} else if (Breadcrumb.CONFIGCHANGE.equals(finalBreadcrum)) {
				if (Breadcrumb.STOP.equals(allBreadcrumbs.get(sizeBreadcrumbs - 1))) {
					allBreadcrumbs.remove(sizeBreadcrumbs - 1);
					
					sizeBreadcrumbs = allBreadcrumbs.size();
					// The CONFIGCHANGE added here is equal to the incoming one, so the merge below
					// folds them into one entry whose count is raised once.
					if(sizeBreadcrumbs > 1 && Breadcrumb.CONFIGCHANGE.equals(allBreadcrumbs.get(sizeBreadcrumbs - 1)) == false) {
						allBreadcrumbs.add(finalBreadcrum);
					}
				}
			}
		}
		
		// check if the last "same" breadcrumb already exists, increase his count if so
		sizeBreadcrumbs = allBreadcrumbs.size();
		Breadcrumb last = null;
		if (sizeBreadcrumbs > 0) {
			last = allBreadcrumbs.get(sizeBreadcrumbs - 1);
			// Consecutive equal steps become one entry with a count. increaseCount is called on a
			// clone, not on the instance that was in the list.
			if (finalBreadcrum.equals(last)) {
				last = allBreadcrumbs.remove(sizeBreadcrumbs - 1);
				last = last.clone();
				last.increaseCount();
				finalBreadcrum = last;
			}
		}
		
		allBreadcrumbs.add(finalBreadcrum);
		lastBreadcrumb = allBreadcrumbs.get(allBreadcrumbs.size() - 1);
	}

	/**
	 * Created lazily on first use and kept for the life of this instance.
	 */
	public final LibContext getLibContext() {
		if (libContext == null) {
			libContext = new LibContext(this);
		}
		return libContext;
	}

	protected void onPreCreate() {
	}

	protected void onSetContentView() {
		setContentView(getContentViewResourceId());
	}

	protected abstract int getContentViewResourceId();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so anything that must happen before the framework restores
		// state goes in onPreCreate.
		onPreCreate();
		super.onCreate(savedInstanceState);
		onSetContentView();

		data = Data.getInstance();
		handler = new Handler();
		// A capabilities screen needs the service receiver even when
		// isRegisterServiceBroadcastReceiver returns false.
		boolean isUpdateCapabilities = isUpdateCapabilities();
		if (isRegisterServiceBroadcastReceiver() || isUpdateCapabilities) {
			serviceBroadcastActionList = new NoDuplicateArrayList<String>();
			// Throws if an override of getServiceBroadcastActions did not call super.
			superCalled = false;
			getServiceBroadcastActions(serviceBroadcastActionList);
			throwIfSuperNotCalled();

			privateBroadcastHandler = null;
			if (isUpdateCapabilities) {
				// Routes the two capabilities broadcasts to onReceiveServiceBroadcastPrivately
				// instead of the subclass handler.
				privateBroadcastHandler = new IPrivateServiceBroadcastHandler() {

					@Override
					public void onReceiveServiceBroadcast(Context context, Intent intent) {
						onReceiveServiceBroadcastPrivately(context, intent);
					}

					@Override
					public boolean isHandleBroadcastPrivately(String action) {
						return SMSSendService.BROADCAST_CAPABILITIES_REFRESHED.equals(action) || SMSSendService.BROADCAST_CAPABILITIES_ERROR.equals(action);
					}
				};
				serviceBroadcastActionList.add(SMSSendService.BROADCAST_CAPABILITIES_REFRESHED);
				serviceBroadcastActionList.add(SMSSendService.BROADCAST_CAPABILITIES_ERROR);
			}

			// The receiver is registered only when at least one action was requested; onDestroy
			// unregisters it only if it was created.
			if (serviceBroadcastActionList.size() > 0) {
				serviceBroadcastReceiver = new LibActivityServiceBroadcastReceiver(this, privateBroadcastHandler);

				IntentFilter filter = new IntentFilter();
				for (String action : serviceBroadcastActionList) {
					filter.addAction(action);
				}
				String perm = ApplicationConstants.getInstance().getPermission(ApplicationPermission.BROADCAST);
				// Only senders holding the app's broadcast permission can reach this receiver.
				registerReceiver(serviceBroadcastReceiver, filter, perm, null);
			}
		}

		allBreadcrumbs = new ArrayList<Breadcrumb>(5);
		// Restores the trail and provider state that onSaveInstanceState stored in a nested bundle
		// under STATE.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE)) {
			Bundle state = savedInstanceState.getBundle(STATE);
			ArrayList<Breadcrumb> breadcrumbs = state.getParcelableArrayList(STATE_BREADCRUMBS);
			if (breadcrumbs != null) {
				allBreadcrumbs.addAll(breadcrumbs);
			}
			if (allBreadcrumbs.size() > 0) {
				lastBreadcrumb = allBreadcrumbs.get(allBreadcrumbs.size() - 1);
			}

			// Kept until the options menu creates the provider; createCapabilitiesAction applies
			// it then.
			capabilitiesActionProviderState = state.getParcelable(STATE_CAPABILITIES_ACTION_PROVIDER);
		}
	}
	
	/**
	 * returns a default dialog theme context
	 * <br/>for pre api 11, the default dialog theme is used here else the current activity context is returned
	 */
	public final Context getThemedDialogContext() {
		return getThemedContext(android.R.style.Theme_Dialog);
	}
	
	/**
	 * currently for pre api 11 a dialog theme is supported
	 * @param themeId
	 * @return the activity context itself or a context with a given theme (pre api 11)
	 */
	public final Context getThemedContext(int themeId) {
		// From API 11 on, the activity itself is returned unchanged; below it, the given theme is
		// wrapped around it.
		return Build.VERSION.SDK_INT < 11 ? new ContextThemeWrapper(this, themeId) : this;
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Bundle state = new Bundle();
		state.putParcelableArrayList(STATE_BREADCRUMBS, allBreadcrumbs);
		if (capabilitiesActionProvider != null) {
			state.putParcelable(STATE_CAPABILITIES_ACTION_PROVIDER, capabilitiesActionProvider.saveInstanceState());
		}
		outState.putBundle(STATE, state);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// Runs after each setContentView, so the action bar is configured once the layout exists.
		prepareActionBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		leaveBreadcrumb(Breadcrumb.RESTART);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// An empty trail means a fresh start, which is also reported to the application.
		if (allBreadcrumbs.size() == 0) {
			SmsLibApplication app = (SmsLibApplication)getApplication();
			app.leaveBreadcrumb(this, Breadcrumb.START);
		}
		// After a restart or config change, START only moves the marker and adds no entry.
		// Example: [START, RESTART] stays as is through onStart and onResume.
		if (Breadcrumb.CONFIGCHANGE.equals(lastBreadcrumb) || Breadcrumb.RESTART.equals(lastBreadcrumb)) {
			lastBreadcrumb = Breadcrumb.START;
		} else {
			leaveBreadcrumb(Breadcrumb.START);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		isVisible = true;
		
		IntentFilter filter = new IntentFilter(ApplicationConstants.getInstance().getNewForceUpdateAvailableBroadcast());
		String perm = ApplicationConstants.getInstance().getPermission(ApplicationPermission.BROADCAST);
		// Registered on every resume and unregistered in onPause, so force update broadcasts are
		// only handled while visible.
		registerReceiver(forceUpdateResultReceiver, filter, perm, null);
		
		// A resume right after start or restart only moves the marker, so a normal start leaves
		// just START in the trail.
		if (Breadcrumb.START.equals(lastBreadcrumb) || Breadcrumb.RESTART.equals(lastBreadcrumb)) {
			lastBreadcrumb = Breadcrumb.RESUME;
		} else {
			leaveBreadcrumb(Breadcrumb.RESUME);
		}
		
		// Shows the cached value at once, then asks the service for a fresh one.
		if (isUpdateCapabilities()) {
			showKnownCapabilitiesInfo();
			updateCapabilitiesInfo();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Both the subclass and the app configuration can turn the update check off.
		if(isCanCheckAppUpdate() == false) {
			return;
		}
		if(ApplicationConstants.getInstance().isAppUpdateEnabled() == false) {
			return;
		}
		checkAppUpdate();
	}
	
	/**
	 * @return true if the implementation can handle update notifications
	 */
	protected boolean isCanCheckAppUpdate() {
		return true;
	}
	
	private void checkAppUpdate() {
		// Once any screen has closed on a forced update, every later screen that gets this far
		// finishes as well.
		if(ApplicationConstants.getInstance().isAppUpdateCloseOnForce()) {
			finishAfterForceUpdate();
			return;
		}
		SharedPreferences prefs = PreferencesHelper.get(this, "update");
		// A missing next-check time (0) means the first check always pulls from the service.
		long nextCheckTime = prefs.getLong("appUpdateNextChecked", 0L);
		boolean pullUpdate = System.currentTimeMillis() >= nextCheckTime;
		ApplicationUpdateService.resetIfNeeded(this, prefs);
		if(pullUpdate) {
			startService(new Intent(ApplicationUpdateService.ACTION_PULL_UDPATE));
		}
		else {
			int updateStatus = prefs.getInt("appUpdateStatus", 0);
			// A positive status means an update is pending; the dialog is shown once until it is
			// marked as notified.
			if(updateStatus > 0) {
				boolean notified = prefs.getBoolean("appUpdateNotified", false);
				if(notified == false) {
					if(getSupportFragmentManager().findFragmentByTag("UpdateAppDialogFragment") == null) {
						Log.d(TAG, "showing the last force update");
						UpdateAppDialogFragment f = UpdateAppDialogFragment.newInstance(prefs, updateStatus);
						f.show(getSupportFragmentManager());
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;
		// Ignores the IllegalArgumentException thrown when the receiver is not registered.
		if (forceUpdateResultReceiver != null) {
			try {
				unregisterReceiver(forceUpdateResultReceiver);
			}
			catch (IllegalArgumentException e) {
			}
		}
		leaveBreadcrumb(Breadcrumb.PAUSE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		leaveBreadcrumb(Breadcrumb.STOP);

	}

	/**
	 * marks the application to close on a forced update and finishes this activity
	 * if {@link #onFinishAfterForceUpdate()} agrees
	 */
	public final void finishAfterForceUpdate() {
		// Sets the app-wide flag before finishing, so screens resumed later close through
		// checkAppUpdate.
		ApplicationConstants.getInstance().setAppUpdateCloseOnForce(true);
		if(onFinishAfterForceUpdate()) {
			finish();
		}
	}
	
	/**
	 * the force update cannot be shown anymore; for example at the user cancel -> close application.
	 * do what you would do (show dialog etc) before finish yourself if super returns true
	 * @return true to finish the activity
	 */
	public boolean onFinishAfterForceUpdate() {
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (capabilitiesActionProvider != null) {
			capabilitiesActionProvider.onDestroy();
		}

		if (serviceBroadcastReceiver != null) {
			unregisterReceiver(serviceBroadcastReceiver);
		}
		// A finishing activity hands its whole trail to the application; otherwise the destruction
		// is recorded as a config change.
		if (isFinishing()) {
			SmsLibApplication app = (SmsLibApplication)getApplication();
			app.leaveBreadcrumb(this, allBreadcrumbs.toArray(new Breadcrumb[allBreadcrumbs.size()]));
		}
		else {
			leaveBreadcrumb(Breadcrumb.CONFIGCHANGE);
		}
	}

	/**
	 * handles the capabilities service broadcasts privately
	 * 
	 * @param context
	 * @param intent
	 */
	private void onReceiveServiceBroadcastPrivately(Context context, Intent intent) {
		String action = intent.getAction();
		// Both paths clear capabilitiesRefeshing, which updateCapabilitiesInfo set.
		if (SMSSendService.BROADCAST_CAPABILITIES_ERROR.equals(action)) {
			showNoCapabilitiesInfo();
			onCapabilitiesError();
			capabilitiesRefeshing = false;
		} else if (SMSSendService.BROADCAST_CAPABILITIES_REFRESHED.equals(action)) {
			String responseBody = intent.getStringExtra("responseBody");
			SmsLibApplication app = (SmsLibApplication)getApplication();
			AbstractCapabilitesInfo info = app.getCapabilities();
			// The stored capabilities are replaced by the response body before the display is
			// updated.
			info.setCapabilites(responseBody);

			if (capabilitiesActionProvider != null) {
				capabilitiesActionProvider.setCapabilitiesValue(onUpdateCapabilitiesInfo());
				capabilitiesActionProvider.hideProgress();
			}

			onCapabilitiesRefreshed();
			capabilitiesRefeshing = false;
		}
	}

	private void prepareActionBar() {
		ActionBar bar = getSupportActionBar();
		if(bar != null) {
			// Throws if an override of onPrepareActionBar did not call super. Nothing runs when
			// there is no action bar.
			superCalled = false;
			onPrepareActionBar(bar);
			throwIfSuperNotCalled();
		}
	}
	
	protected void onPrepareActionBar(ActionBar actionBar) {
		boolean showLogo = isShowActionBarLogo();
		boolean showIcon = isShowActionBarIcon();
		
		boolean showHomeAsUp = isShowActionBarShowHomeAsUp();
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
		
		// The home button setting is only applied when home-as-up is off.
		if(showHomeAsUp == false) {
			actionBar.setHomeButtonEnabled(isActionBarHomeEnabled());
		}
		
		// Logo only is the default: home shown with the logo. When the icon is wanted too, the
		// logo is turned off and the icon is used.
		actionBar.setDisplayShowHomeEnabled(showLogo || showIcon); // icon or logo active
		actionBar.setDisplayUseLogoEnabled(showLogo && showIcon == false); // show my own icon
		
		boolean showTitle = isShowActionBarTitle();
		if(showTitle) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(getActionBarTitleText());
		}
		else {
			actionBar.setDisplayShowTitleEnabled(false);
		}
		
		// Must stay the last step so the super-call check in prepareActionBar passes.
		superCalled = true;
	}
	
	/**
	 * default false
	 * <br/>this function should override for usage in action bar
	 */
	protected boolean isActionBarHomeEnabled() {
		return false;
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public void setHeaderTitleText(CharSequence text) {
		ActionBar bar = getSupportActionBar();
		if(bar != null) {
			bar.setTitle(text);
		}
	}
	
	protected final boolean isVisible() {
		return isVisible;
	}
	
	protected final boolean isActionBarAvailable() {
		return getSupportActionBar() != null;
	}
	
	/**
	 * returns if the ActionBar shows home as up
	 * @return false
	 * 
	 */
	protected boolean isShowActionBarShowHomeAsUp() {
		return false;
	}
	
	/**
	 * returns if the ActionBar shows the appglobal logo
	 * @return true
	 */
	protected boolean isShowActionBarLogo() {
		return true;
	}
	
	/**
	 * returns if the used drawable for the logo instead his own 
	 * @return false
	 */
	protected boolean isShowActionBarIcon() {
		return false;
	}
	
	/**
	 * return if the title text / or the appname is shown
	 * @return false
	 * 
	 */
	protected boolean isShowActionBarTitle() {
		return false;
	}
	
	/**
	 * returns the title if {@link #isShowActionBarTitle()})
	 * @return empty text
	 */
	protected CharSequence getActionBarTitleText() {
		return "";
	}
	
	protected boolean isUpdateCapabilities() {
		return false;
	}
	
	protected void onClickCapabilitiesAction() {
		
	}

	protected final void showKnownCapabilitiesInfo() {
		SmsLibApplication app = (SmsLibApplication)getApplication();
		AbstractCapabilitesInfo info = app.getCapabilities();
		// The cached value is only shown when capabilities are known and the provider exists;
		// otherwise the empty text is shown.
		if (info.hasCapabilities() && capabilitiesActionProvider != null) {
			capabilitiesActionProvider.setCapabilitiesValue(onUpdateCapabilitiesInfo());
			if (!capabilitiesRefeshing) {
				capabilitiesActionProvider.hideProgress();
			}
		} else {
			showNoCapabilitiesInfo();
		}
	}

	protected final void showNoCapabilitiesInfo() {
		if (capabilitiesActionProvider != null) {
			capabilitiesActionProvider.setCapabilitiesValue(getString(R.string.capabilities_empty));
			capabilitiesActionProvider.hideProgress();
		}
	}

	/**
	 * requires a broadcast service receiver {@link #isRegisterServiceBroadcastReceiver()} with {@link #getServiceBroadcastActions(List)} {@link #onReceiveServiceBroadcast(Context, Intent)}
	 */
	protected final void updateCapabilitiesInfo() {
		// Sets capabilitiesRefeshing until a capabilities refreshed or error broadcast clears it.
		if (capabilitiesActionProvider != null) {
			capabilitiesActionProvider.showProgress();
		}
		Intent serviceIntent = new Intent(SMSSendService.ACTION_SMS_CAPABILITIES);
		startService(serviceIntent);
		capabilitiesRefeshing = true;
	}

	protected void onCapabilitiesRefreshed() {
	}
	
	protected void onCapabilitiesError() {
	}

	/**
	 * The subclass hook wins. When it returns null, the info's own view handler is asked. The
	 * result can still be null.
	 */
	private CharSequence onUpdateCapabilitiesInfo() {
		CharSequence sequence = null;
		AbstractCapabilitesInfo info = getCapabilities();
		if (info != null) {
			sequence = onUpdateCapabilitiesInfo(info);
			if (sequence == null && info instanceof AbstractCapabilitesInfo.ICapabilitiesViewHandler) {
				AbstractCapabilitesInfo.ICapabilitiesViewHandler h = (AbstractCapabilitesInfo.ICapabilitiesViewHandler)info;
				sequence = h.onUpdateCapabilitiesInfo();
			}
		}
		return sequence;
	}
	
	@SuppressWarnings("unused")
	protected <C extends AbstractCapabilitesInfo> CharSequence onUpdateCapabilitiesInfo(C info) {
		return null;
	}

	/**
	 * {@link CapabilitiesActionProvider.OnUpdateCapabilitiesPopup}
	 */
	@Override
	public void onUpdateCapabilitiesPopup(View popupView) {
		if (getCapabilities() instanceof AbstractCapabilitesInfo.ICapabilitiesViewHandler) {
			((AbstractCapabilitesInfo.ICapabilitiesViewHandler)getCapabilities()).onUpdatePopupView(this, popupView);
		}
	}

	@Override
	public void onCapabilitiesChanged() {
		CharSequence charSequence = onUpdateCapabilitiesInfo();
		// A null text leaves the current value unchanged.
		if (charSequence != null && capabilitiesActionProvider != null) {
			capabilitiesActionProvider.setCapabilitiesValue(charSequence);
		}
	}

	/**
	 * called in {@link #onCreate(Bundle)} if update capabilities or {@link #isRegisterServiceBroadcastReceiver()}
	 * <p/>needs to be called
	 */
	@Override
	public void getServiceBroadcastActions(List<String> actions) {
		// Overrides add their actions to the list and must call super, or onCreate throws.
		superCalled = true;
	}

	/**
	 * called every time a new broadcast is registered in {@link #getServiceBroadcastActions(List)}; depends if {@link #isRegisterServiceBroadcastReceiver()}
	 * <p/>needs to be called
	 */
	@Override
	public void onReceiveServiceBroadcast(Context context, Intent intent) {
		// Overrides must call super, or the check in onPostReceiveServiceBroadcast throws.
		superCalled = true;
	}

	/**
	 * Called around onReceiveServiceBroadcast to check that the override called super.
	 */
	void onPreReceiveServiceBroadcast() {
		superCalled = false;
	}

	void onPostReceiveServiceBroadcast() {
		throwIfSuperNotCalled();
	}

	/**
	 * default false
	 * 
	 * <br>the class is needed to implement {@link #getServiceBroadcastActions(List)} if the flag is used
	 */
	@Override
	public boolean isRegisterServiceBroadcastReceiver() {
		return false;
	}

	@SuppressWarnings("unchecked")
	protected <C extends AbstractCapabilitesInfo> C getCapabilities() {
		// Unchecked cast: the caller picks C, and a wrong type fails with ClassCastException where
		// the result is used.
		return (C) ((SmsLibApplication)getApplication()).getCapabilities();
	}

	/**
	 * start the info page if {@link #onStartInfoActivity(Intent)} prepared the intent
	 * @deprecated
	 */
	@Deprecated
	protected void showInfoActivity() {
		Intent startInfoIntent = new Intent();
		if(onStartInfoActivity(startInfoIntent)) {
			startActivity(startInfoIntent);
		}
	}

	/**
	 * return true if the permission is allowed
	 * @param permission
	 */
	protected boolean havePermission(String permission) {
		return Utils.havePermission(this, permission);
	}
	
	protected boolean haveFeature(String feature) {
		return Utils.haveFeature(this, feature);
	}
	
	/**
	 * called by {@link #onCreateOptionsMenu(Menu)}
	 * default is true
	 * @return true if the help menu item is shown
	 */
	protected boolean isShowHelpOptionsMenuItem() {
		return true;
	}
	
	/**
	 * called by {@link #onCreateOptionsMenu(Menu)}
	 * and by {@link #onPrepareOptionsMenu(Menu)}
	 * default is true
	 * @return true if the debug menu item is shown
	 */
	protected boolean isShowDebugOptionsMenuItem() {
		return true;
	}
	
	/**
	 * called by {@link #onCreateOptionsMenu(Menu)}
	 * default is true
	 * @return true if the settings menu item is shown
	 */
	protected boolean isShowSettingsOptionsMenuItem() {
		return true;
	}
	
	/**
	 * not rising a {@link IllegalArgumentException}
	 * @param id
	 */
	protected final void dismissDialogSilent(int id) {
		try {
			dismissDialog(id);
		}
		catch (IllegalArgumentException e) {
			// dialog already dismissed
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		getSupportMenuInflater().inflate(R.menu.menu_base, menu);
		
		// remove help menu item if not wanted
		if(isShowHelpOptionsMenuItem() == false) {
			menu.removeItem(R.id.menuItemHelp);
		}

		// remove settings menu item if not wanted
		if(isShowSettingsOptionsMenuItem() == false) {
			menu.removeItem(R.id.menuItemSettings);
		}

		// add capabilities menu item if wanted
		if (isUpdateCapabilities()) {
			getSupportMenuInflater().inflate(R.menu.menu_base_capabilities, menu);
			MenuItem itemCapabilities = menu.findItem(R.id.menuItemCapabilities);
			if (itemCapabilities != null) {
				// Only when the capabilities menu contains the item; createCapabilitiesAction
				// throws if the capabilities object lacks a view handler.
				createCapabilitiesAction(itemCapabilities);
			}
		}
		
		// add debug menu if wanted
		if(ApplicationConstants.getInstance().isModeDebug() && isShowDebugOptionsMenuItem()) {
			getSupportMenuInflater().inflate(R.menu.debug_menu, menu);
			
			MenuItem debugItem = menu.findItem(R.id.menuDebug);
			SubMenu subMenu = debugItem.getSubMenu();
			onCreateOptionsDebugMenu(subMenu);
		}
		
		return true;
	}

	/**
	 * you should increase readibility, if the menu item is not unified present and previous versions shows a different
	 * behavior (invisible, disabled) and you want cleaner code
	 * @param menu
	 */
	protected final void addManagedActionBarItem(Menu menu, int resId) {
		// Items are kept across menu passes. Null menus and unknown ids are ignored.
		if (managedActionBarItems == null) {
			managedActionBarItems = new HashSet<MenuItem>();
		}
		if (menu != null) {
			MenuItem item = menu.findItem(resId);
			if (item != null) {
				managedActionBarItems.add(item);
			}
		}
	}

	/**
	 * posts an update of the menu items from {@link #addManagedActionBarItem(Menu, int)}
	 */
	protected final void updateManagedActionBarItems() {
		if (managedActionBarItems != null) {
			// Posted so the update runs after the current menu pass. Needs the handler from
			// onCreate.
			handler.post(new Runnable() {

				@Override
				public void run() {
					for (MenuItem item : managedActionBarItems) {
						onUpdateMangedActionBarItem(item);
						applyMenuItemOpacity(item);
					}
				}
			});
		}
	}

	protected void onUpdateMangedActionBarItem(MenuItem item) {
	}

	/**
	 * inflate a default popup view and handles the item
	 * @param itemCapabilities
	 */
	protected void createCapabilitiesAction(MenuItem itemCapabilities) {
		SmsLibApplication application = (SmsLibApplication) getApplication();
		AbstractCapabilitesInfo capabilities = application.getCapabilities();
		// This check makes the later casts to ICapabilitiesViewHandler in this method's listeners
		// safe from ClassCastException.
		if(capabilities instanceof AbstractCapabilitesInfo.ICapabilitiesViewHandler == false) {
			throw new RuntimeException(capabilities.getClass().getSimpleName()+" must implement "+AbstractCapabilitesInfo.ICapabilitiesViewHandler.class.getSimpleName());
		}
		AbstractCapabilitesInfo.ICapabilitiesViewHandler handler = (AbstractCapabilitesInfo.ICapabilitiesViewHandler) capabilities;
		int resourceId = handler.getPopupLayoutResourceId();
		capabilitiesActionProvider = new CapabilitiesActionProvider(this, resourceId, itemCapabilities.getTitle());
		// Applies the provider state saved before the config change, if any.
		capabilitiesActionProvider.restoreInstanceState(capabilitiesActionProviderState);
		if (capabilities.hasCapabilities()) {
			capabilitiesActionProvider.setInitialCapabilitiesValue(onUpdateCapabilitiesInfo());
		}
		
		capabilitiesActionProvider.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager inputMangager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
				// 2 is InputMethodManager.HIDE_NOT_ALWAYS.
				inputMangager.hideSoftInputFromWindow(v.getWindowToken(), 2);
				onClickCapabilitiesAction();
			}
		});
		capabilitiesActionProvider.setOnCreateActionViewFinishedListener(new CapabilitiesActionProvider.OnCreateActionViewFinished() {

			@Override
			public void onCreateActionViewFinished(ActionProvider provider, View actionView) {
				SmsLibApplication application = (SmsLibApplication) getApplication();
				AbstractCapabilitesInfo info = application.getCapabilities();
				AbstractCapabilitesInfo.ICapabilitiesViewHandler viewHandler = (AbstractCapabilitesInfo.ICapabilitiesViewHandler) info;
				viewHandler.onPrepareActionView(LibActivity.this, actionView);
				showKnownCapabilitiesInfo();
			}
		});
		capabilitiesActionProvider.setOnUpdateCapabilitiesPopup(this);
		itemCapabilities.setActionProvider(capabilitiesActionProvider);
	}

	/**
	 * the debug group is located in R.id.menuDebug and will be removed if not used
	 * @param subMenu option menu group debug
	 */
	protected void onCreateOptionsDebugMenu(SubMenu subMenu) {
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	
		// Refreshes the managed items on every menu preparation.
		updateManagedActionBarItems();
		
		// add debug menu if wanted
		if (ApplicationConstants.getInstance().isModeDebug() && isShowDebugOptionsMenuItem()) {
			// The debug item exists here because onCreateOptionsMenu inflated it under the same
			// condition.
			MenuItem debugItem = menu.findItem(R.id.menuDebug);
			SubMenu subMenu = debugItem.getSubMenu();
			onPrepareOptionsDebugMenu(subMenu);
		}
		else {
			// Removes the debug group when debug mode or the debug item is off.
			menu.removeGroup(R.id.menuGroupDebug);
		}

    	
		if (ApplicationConstants.getInstance().isFixMenuHardwareKeyTextColor()) {
			fixMenuForLegacyHW(menu);
		}
		
		return true;
	}

	/**
	 * For devices with a hardware menu key only changes the menu
	 * item's text to the theme's action menu text color to make it more readable.
	 * 
	 * @param menu
	 *            The menu to be changed
	 */
	@TargetApi(14)
	private void fixMenuForLegacyHW(Menu menu) {
		// Only API 14+ devices with a hardware menu key get recoloured titles.
		if (Build.VERSION.SDK_INT < 14) {
			// Not needed before Android 4.0 (API 14)
			return;
		}

		if (ViewConfiguration.get(this.getApplicationContext()).hasPermanentMenuKey() == false) {
			// Device has no hardware menu key, just return
			return;
		}

		// This device has a menu key only: Do color hack
		int menuTextColor = 0x00FF00FF;
		TypedArray typedArray = getTheme().obtainStyledAttributes(new int[] {
			android.R.attr.actionMenuTextColor
			});
		// Falls back to the preset value when the theme has no actionMenuTextColor. The TypedArray
		// must be recycled after reading.
		menuTextColor = typedArray.getColor(0, menuTextColor);
		typedArray.recycle();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle() != null) {
				String title = menu.getItem(i).getTitle().toString();
				SpannableString titleWithColor = new SpannableString(title);
				final ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(menuTextColor);
				titleWithColor.setSpan(foregroundColorSpan, 0, title.length(), 0);
				menu.getItem(i).setTitle(titleWithColor);
			}
		}
	}

	protected void applyMenuItemOpacity(MenuItem item) {
		// Only visible items with an icon are changed; disabled ones are drawn at half opacity.
		if( item.isVisible() == false) {
			return;
		}
		Drawable drawable = item.getIcon();
		if (drawable == null) {
			return;
		}
		if (item.isEnabled() == false) {
			drawable.setAlpha(128); // 50% opaque
		} else {
			drawable.setAlpha(255); // totally opaque.
		}
	}

	/**
	 * the debug group is located in R.id.menuDebug and will be removed if not used
	 * @param subMenu option menu group debug
	 */
	protected void onPrepareOptionsDebugMenu(SubMenu subMenu) {
	}
	
	/**
	 * handles the debug copy database, help and settings menu items
	 * <br/>implement {@link #onUpdateMangedActionBarItem(MenuItem)} instead of {@link #onOptionsItemSelected(MenuItem)}, if possible
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = false;
		
		final int itemId = item.getItemId();
		// The copy counts as handled only if it succeeded. Otherwise false is returned without
		// calling super.
		if (item.getItemId() == R.id.menuDebug_CopyDatabaseToSD) {
			final boolean copyDatabaseToSD = Utils.copyDatabaseToSd(this);
			
			handled = copyDatabaseToSD;
		}
		else if (itemId == R.id.menuItemHelp) {
			Intent i = new Intent(Intent.ACTION_VIEW, getCurrentHelpUri());
			startActivity(i);
			handled = true;
		}
		else if (item.getItemId() == R.id.menuItemSettings) {
			Intent settingsIntent = new Intent();
			// Settings opens only if the hook prepared the intent; this base version always does.
			if (onStartSettingsActivity(settingsIntent)) {
				startActivity(settingsIntent);
				handled = true;
			}
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * use this method to navi to parent instead of using directly
	 * {@link NavUtils#navigateUpFromSameTask(android.app.Activity)}
	 * <br/>recreates the parent task stack if needed, otherwise navigates up to the parent
	 */
	protected void navigateToParent() {

		Intent parentActivityIntent = NavUtils.getParentActivityIntent(this);
		// Rebuilds the parent stack when up navigation would leave the app's task; otherwise
		// returns to the existing parent.
		if(NavUtils.shouldUpRecreateTask(this, parentActivityIntent)) {
			TaskStackBuilder.create(this).addParentStack(this).startActivities();
		}
		else {
			NavUtils.navigateUpTo(this, parentActivityIntent);
		}
	}
	
	@Override
	public ComponentName startService(Intent service) {
		
		// Action-only intents, such as those for the update and capabilities services, are made
		// explicit here. If the hook cannot do it, a warning with a stack trace is logged, but the
		// service is still started.
		if(ServiceImplRouter.shouldBeExplicitServiceStart(service)) {
			boolean handled = onMakeServiceStartExplicit(service);
			if(handled == false) {
				Log.w(TAG, "Service start isn't explicit! "+service.toString(), new IllegalStateException());
			}
		}
		
		return super.startService(service);
	}
	
	/**
	 * return true if the service start could be made explicit
	 */
	protected boolean onMakeServiceStartExplicit(Intent service) {
		return ServiceImplRouter.makeServiceStartExplicit(this, service);
	}
}
