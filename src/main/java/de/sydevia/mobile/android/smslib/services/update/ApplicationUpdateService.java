/*
 * Checks for app updates and stores what it finds in the "update" preferences. A PULL intent sends
 * an UpdateRequest, HEAD first, and the reply comes back through onResponse into
 * handleUpdateResponse. If the HEAD reply says the resource changed, the service restarts itself
 * for a GET, and JSON from that GET goes to handleResponse. A PUSH intent writes the same status
 * keys straight from a bundle. Every path that commits sets appUpdateNextChecked to a regular or
 * retry time. The force-update broadcast goes out after JSON has been handled and after a 304.
 */
package de.sydevia.mobile.android.smslib.services.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import app.sms.ui.AppConstants;
import app.sms.ui.ComponentType;
import app.messaging.notify.AppLogger;
import app.messaging.notify.PrefsUtil;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;

import java.util.Date;

@SuppressWarnings( "deprecation" )
public class ApplicationUpdateService extends AbstractService {
	/**
	 * Action strings take the prefix from UpdateAction.toString, so incoming intents must use
	 * these exact values.
	 */
	public final static String ACTION_PULL = UpdateAction.PULL.toString();
	public final static String EXTRA_IS_BODY_REQUEST = AppConstants.getInstance().extraOf( "IS_BODY_REQUEST" );

	public final static String ACTION_PUSH = UpdateAction.PUSH.toString();
	public final static String EXTRA_UPDATE_URI = AppConstants.getInstance().extraOf( "UPDATE_URI" );
	public final static String EXTRA_PUSH_DATA = AppConstants.getInstance().extraOf( "PUSH_DATA" );

	/**
	 * The URI of the current pull. The follow-up GET intent reuses it.
	 */
	private String updateUri;
	/**
	 * Set at the start of processIntent. Every response handler relies on it being set already.
	 */
	private SharedPreferences preferences;

	/**
	 * Returns -1 when the package info can't be found.
	 */
	private static int getVersionCode(Context context) {
		int versionCode = -1;
		try {
			versionCode = context.getPackageManager().getPackageInfo( context.getPackageName(), 0).versionCode;		
		} catch (PackageManager.NameNotFoundException ignored) {
			// should not happen
			AppLogger.logInfoWithError( "ApplicationUpdateService", ignored );
		}
		return versionCode;
	}

	public static void checkInstalledVersion( Context context, SharedPreferences preferences ) {
		int versionCode = getVersionCode( context );
		ApplicationUpdateService.clearPreferencesIfVersionChanged( preferences, versionCode );
	}

	/**
	 * Wipes the whole preferences file only when a version was stored before and differs from the
	 * current one. Example: stored 12, running 13, so everything is cleared. A missing value reads
	 * as -1 and keeps the file.
	 */
	private static void clearPreferencesIfVersionChanged( SharedPreferences preferences, int versionCode ) {
		int installedVersion = preferences.getInt( "installedVersion", -1 );
		if ( installedVersion > -1 && installedVersion != versionCode ) {
			preferences.edit().clear().commit();
			AppLogger.logVerbose("ApplicationUpdateService", "reset preferences");
		}
	}

	private void scheduleRegularCheck( Editor editor ) {
		// The regular interval comes from getDelayMillis. scheduleRetryCheck uses the usually
		// separate getTimeoutMillis.
		long nextCheckMs = System.currentTimeMillis() + AppConstants.getInstance().getDelayMillis();
		editor.putLong( "appUpdateNextChecked", nextCheckMs );
		AppLogger.logVerbose("ApplicationUpdateService", "next regular check at: " + new Date( nextCheckMs ).toGMTString());
	}

	/**
	 * A null bundle changes nothing and schedules nothing.
	 */
	private void processPushUpdate( Bundle bundle ) {
		if ( null != bundle ) {								
			Editor editor = preferences.edit();				
			PushUpdateData pushUpdateData = new PushUpdateData( bundle );						
			int installedVersion = getVersionCode( this );
			// A push-supplied blacklist outranks a plain update. Example: installed 5 and
			// blacklistVersionLT "7" give status 2. A missing or bad value reads as -1, which no
			// version of 0 or above is below.
			if ( installedVersion < pushUpdateData.getBlacklistVersion() ) {
				editor.putInt( "installedVersion", installedVersion );
				editor.putInt( "appUpdateStatus", 2 );
				editor.putString( "appUpdateTitle", pushUpdateData.getTitle() );
				editor.putString( "appUpdateMessage", pushUpdateData.getText() );
				editor.putBoolean( "appUpdateNotified", false );					
			} else if ( installedVersion < pushUpdateData.getCurrentVersion() && preferences.getInt( "currentStoreVersion", -1 ) != pushUpdateData.getCurrentVersion() ) {									
				editor.putInt( "currentStoreVersion", pushUpdateData.getCurrentVersion() );
				editor.putInt( "installedVersion", installedVersion );
				editor.putInt( "appUpdateStatus", 1 );
				editor.putString( "appUpdateTitle", pushUpdateData.getTitle() );
				editor.putString( "appUpdateMessage", pushUpdateData.getText() );
				editor.putBoolean( "appUpdateNotified", false );
			}
			// The next regular check is scheduled and committed even when neither branch wrote
			// anything.
			scheduleRegularCheck( editor );
			editor.commit();
		}
	}

	private void handleResponse(UpdateResponse result) {
		final int versionCode = getVersionCode( this );
		Editor editor = preferences.edit();		

		// The next three blocks clear stale status keys. Each one checks whether the response
		// holds a force, update or note at all, using version 0 as the probe, while none applies
		// to this version.
		if (!result.isForced(versionCode) && result.isForcedNow()) {
			editor.remove("installedVersion");
			editor.remove("appUpdateStatus");
			editor.remove("appUpdateTitle");
			editor.remove("appUpdateMessage");
		}

		if (!result.isUpdateAvailable(versionCode) && result.hasUpdate()) {
			editor.remove("installedVersion");
			editor.remove("appUpdateStatus");
			editor.remove("appUpdateTitle");
			editor.remove("appUpdateMessage");
		}

		if (!result.isNoteVersion(versionCode) && result.hasNote()) {
			editor.remove("installedVersion");
			editor.remove("appUpdateStatus");
			editor.remove("appUpdateTitle");
			editor.remove("appUpdateMessage");
		}

		// Only one status is written. Force (2) comes before update (1), and update before note
		// (3). Example: versionCode 12, force [10,15] and current 14: 12 isn't listed and isn't
		// below 10, so it isn't forced, but 12 < 14, so status 1.
		if ( result.isForced( versionCode ) ) {
			editor.putInt("installedVersion", versionCode);
			editor.putInt("appUpdateStatus", 2);
			editor.putString("appUpdateTitle",  result.getForceTitle());
			editor.putString("appUpdateMessage", result.getForceText());
			editor.putBoolean("appUpdateNotified", false );
		}
		else if ( result.isUpdateAvailable( versionCode ) ) {
			if ( preferences.getInt( "currentStoreVersion", -1 ) != result.getCurrentVersion() ) {
				editor.putInt("currentStoreVersion", result.getCurrentVersion());
				editor.putInt("installedVersion", versionCode);
				editor.putInt("appUpdateStatus", 1);
				editor.putString("appUpdateTitle", result.getCurrentTitle());
				editor.putString("appUpdateMessage", result.getCurrentText());
				editor.putBoolean("appUpdateNotified", false);
			}
		}
		else if ( result.isNoteVersion( versionCode ) ) {
			// Hashing version, title and text together gives a token that changes whenever any of
			// them changes. Comparing it with the stored token shows the same note only once.
			String incidentToken = Integer.toString( ( Integer.toString( result.getNoteVersion() ) + result.getNoteTitle() + result.getNoteText() ).hashCode() );
			String lastIncidentToken = preferences.getString( "appUpdateIncidentToken", "" );
			if ( !TextUtils.isEmpty( incidentToken ) && !incidentToken.equals( lastIncidentToken ) ) {
				editor.putInt("appUpdateStatus", 3);
				editor.putString("appUpdateTitle", result.getNoteTitle() );
				editor.putString("appUpdateMessage", result.getNoteText() );
				editor.putString( "appUpdateIncidentToken", incidentToken );
				editor.putBoolean("appUpdateNotified", false);
			}
		}
		
		// Keeps Last-Modified so the next HEAD request can send it as If-Modified-Since.
		if ( null != result.getLastModified() ) {
			editor.putLong( "executedUpdateTimestamp", result.getLastModified().getTime() );
		}
		scheduleRegularCheck( editor );
		editor.commit();
		
		AppLogger.logVerbose("ApplicationUpdateService", "received force update, sending broadcast message");
		// The broadcast goes only to receivers that hold the permission AppConstants returns for
		// BROADCAST.
		this.sendBroadcast( new Intent( AppConstants.getInstance().getForceUpdateAction() ), AppConstants.getInstance().getComponentAction( ComponentType.BROADCAST ) );
	}

	protected void scheduleRetryCheck( Editor editor ) {
		long timeout = System.currentTimeMillis() + AppConstants.getInstance().getTimeoutMillis();
		editor.putLong( "appUpdateNextChecked", timeout );
		AppLogger.logVerbose("ApplicationUpdateService", "try to check again at: " + new Date( timeout ).toGMTString());
	}

	/**
	 * Decision order is: no body, then HTTP outcome, then JSON present. A HEAD reply always lands
	 * in the first branch.
	 */
	protected void handleUpdateResponse( UpdateResponse result ) {
		super.onResponse( result );

		if ( result.getThrowable() != null ) {
			AppLogger.logDebugWithError( "ApplicationUpdateService", "Force update request exception", result.getThrowable() );
		}

		Editor editor;

		if ( result.hasNoContent() ) {
			// On a failed empty reply, the retry delay is used instead of the regular one.
			if ( !result.isSuccess() ) {
				editor = preferences.edit();
				scheduleRetryCheck( editor );
				editor.commit();
				return;
			}

			AppLogger.logVerbose( "ApplicationUpdateService", "HTTP-HEAD RESPONSE: Last-Modified: " + result.getLastModified() );
			// Not a 304, so the resource changed: starts this service again with the body flag and
			// the same URI, which issues a GET.
			if ( !result.isNotModified() ) {
				Intent intent = new Intent( ACTION_PULL );
				intent.putExtra( ApplicationUpdateService.EXTRA_IS_BODY_REQUEST, true );
				intent.putExtra( ApplicationUpdateService.EXTRA_UPDATE_URI, this.updateUri );
				startService( intent );
			} else {
				editor = preferences.edit();
				scheduleRegularCheck( editor );
				editor.commit();

				AppLogger.logVerbose("ApplicationUpdateService", "sending broadcast message, with extra: show last dialog if needed!");
				this.sendBroadcast( new Intent( AppConstants.getInstance().getForceUpdateAction() ), AppConstants.getInstance().getComponentAction( ComponentType.BROADCAST ) );						
			}
			return;
		}

		// A successful reply with no usable JSON object only reschedules a regular check. Any
		// other failure schedules a retry.
		if ( result.isSuccess() ) {
			if ( result.hasNoJson() ) {
				editor = preferences.edit();
				scheduleRegularCheck( editor );
			} else {
				// handleResponse commits on its own, so this path returns before the shared commit
				// below.
				handleResponse(result);
				return;
			}
		} else {
			editor = preferences.edit();
			scheduleRetryCheck( editor );
		}
		editor.commit();
	}

	@Override
	protected void processIntent( Intent intent ) {
		// fromString returns null for an action it doesn't know, and a switch on a null enum
		// throws NullPointerException. Only the two prefixed action strings are expected here.
		UpdateAction action = UpdateAction.fromString( intent.getAction() );				
		preferences = PrefsUtil.namedPrefs(this, "update");

		switch (action) {
		case PUSH:						
			if (intent.getExtras() != null) {
				processPushUpdate(intent.getExtras().getBundle( ApplicationUpdateService.EXTRA_PUSH_DATA ) );							
			}
			break;
		case PULL:
			// With no URI extra, the value from AppConstants.getPreferencesName is used. An empty
			// result stops the pull with a warning.
			this.updateUri = intent.hasExtra( ApplicationUpdateService.EXTRA_UPDATE_URI) ? intent.getStringExtra( ApplicationUpdateService.EXTRA_UPDATE_URI ) : AppConstants.getInstance().getPreferencesName();
			if ( !TextUtils.isEmpty( this.updateUri ) ) {
				long lastTimestamp = preferences.getLong( "executedUpdateTimestamp", 0 );
				// The first pull is a HEAD request. Only the restart from handleUpdateResponse
				// sets the body flag, which makes it a GET.
				boolean forceHead = !intent.getBooleanExtra( ApplicationUpdateService.EXTRA_IS_BODY_REQUEST, false );
				executeAction( new UpdateRequest( this, forceHead, lastTimestamp, this.updateUri ) );
			} else {
				AppLogger.logWarn("ApplicationUpdateService", "aborting. update URI is empty");
			}
			break;
		}
	}

	@Override
	protected void onResponse(AbstractServiceResponse response) {
		handleUpdateResponse((UpdateResponse) response);
	}
}
