/*
 * Collects static helpers for an SMS library: permission and feature checks, enabling or disabling
 * manifest-declared receivers, date and time formatting and parsing, default-SMS-app detection and
 * the dialogs that report it, debug dumps of cursors and the database file, and a
 * SharedPreferences editor wrapper for pre-API-9 devices. Overloads funnel into one worker:
 * formatDate(Date) calls formatDate(Context, Date), and the class-based setEnabledStateManifest
 * calls the ComponentName one. parseTime and formatTime are inverses around a colon before the
 * last two characters. The dialog helpers look up a fragment tag first, so repeated calls show at
 * most one dialog per tag.
 */
package de.sydevia.mobile.android.smslib.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.app.LibActivity;
import de.sydevia.mobile.android.smslib.app.SmsLibApplication;
import de.sydevia.mobile.android.smslib.fragments.DefaultSmsAppDialog;
import de.sydevia.mobile.android.smslib.fragments.SimpleTextDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.params.HttpParams;

/**
 * Simple Util class with static helper methods
 * 
 */
public class Utils {

	/**
	 * Fragment tag that lets showSmsNotSupportedDialog find an instance that is already shown and
	 * avoid adding a second one.
	 */
	private static final String TAG_SMS_DEFAULT_APP_NOT_SUPPORTED = "smsDefaultAppNotSupported";

	private static Pattern pattern = Pattern.compile("@string/(\\w+)");
	
    /**
     * check if the application has a permission
     * 
     * @param context
     * @param permission
     * @return
     */
    public static boolean havePermission(Context context, String permission) {
        PackageManager packageManager = context.getPackageManager();
        // Checks this app's own package; any result other than PERMISSION_GRANTED counts as false.
        int result = packageManager.checkPermission(permission, context.getPackageName());
        return (result == PackageManager.PERMISSION_GRANTED);
    }
    
    public static boolean haveFeature(Context context, String feature) {
    	PackageManager packageManager = context.getPackageManager();
    	return packageManager.hasSystemFeature(feature);
    }

    /**
     * Enable a {@link BroadcastReceiver} subclass, that is declared in the manifest.
     * Usage example: outgoingCallReceiverClass must be
     * <code><pre>
     * {@code
     * public class MyCallReceiver extends BroadcastReceiver
     * }
     * </pre></code> 
     * @param context
     * @param receiverClass
     */
    public static void enableManifestReceiver(Context context, Class<? extends BroadcastReceiver> receiverClass) {
    	setEnabledStateManifest(context, receiverClass, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }
    
    /**
     * Disable a {@link BroadcastReceiver} subclass, that is declared in the manifest.
     * Usage example: outgoingCallReceiverClass must be
     * <code><pre>
     * {@code
     * public class MyCallReceiver extends BroadcastReceiver
     * }
     * </pre></code> 
     * @param context
     * @param receiverClass
     */
    public static void disableManifestReceiver(Context context, Class<? extends BroadcastReceiver> receiverClass) {
    	setEnabledStateManifest(context, receiverClass, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }
    
    /**
     * 
     * @param context
     * @param receiverClass
     * @param state one of PackageManager.COMPONENT_ENABLED_* values
     */
    public static void setEnabledStateManifest(Context context, Class<? extends BroadcastReceiver> receiverClass, int state) {
    	// Builds the component from this context's package and the class's fully qualified name,
    	// so the receiver must be declared in this app's manifest.
    	ComponentName componentName = new ComponentName(context.getPackageName(), receiverClass.getName());
    	Utils.setEnabledStateManifest(context, componentName, state);
    }
    
    /**
     * 
     * @param context
     * @param componentName
     * @param state one of PackageManager.COMPONENT_ENABLED_* values
     */
    public static void setEnabledStateManifest(Context context, ComponentName componentName, int state) {
    	PackageManager pm = context.getPackageManager();
    	// DONT_KILL_APP keeps the running process alive after the change; the new state persists
    	// until it is set again.
    	pm.setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);
    }
    
    /**
	 * Remove the title and make screen fullscreen.
	 * 
	 * @deprecated
	 */
    @Deprecated
	public static void setFullscreen(Activity aActivity) {
		// requestWindowFeature must run before the activity sets its content view, otherwise the
		// platform throws.
		aActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		aActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Remove the title.
	 * 
	 * @deprecated
	 */
    @Deprecated
	public static void setNoTitle(Activity aActivity) {
		aActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Display a toast notification.
	 */
	public static void toast(Context aContext, String aText, int aDuration) {
		Toast.makeText(aContext, aText, aDuration).show();
	}

	/**
	 * Retrieve the values of a {@link HttpParams} instance in a ordered array.
	 * 
	 * @param httpParams
	 * @return
	 */
	public static String getAllEntriesFrom(HttpParams httpParams) {
		// Builds a string such as "[a=1, b=2, ]": each field declared by the runtime class is made
		// accessible and read, and superclass fields are not included; any exception ends the
		// loop, and its message is appended before the closing bracket.
		String out = "[";
		try {
			Class<?> clazz = httpParams.getClass();
			Field[] fields = clazz.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				out += fields[i].getName() + "=";
				fields[i].setAccessible(true);
				out += fields[i].get(httpParams) + ", ";
			}
		} catch (Exception e) {
			out += e.getMessage() + ", ";
		}
		return out + "]";
	}
	
	/** Quick and dirty implementation. */
	@Deprecated
	public static String getOwnerPhoneNumber() {
        // Reads from the application-wide context held in SmsLibApplication; the number comes from
        // the SIM and can be null or empty.
        TelephonyManager mTelephonyMgr = (TelephonyManager) SmsLibApplication.context.getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyMgr.getLine1Number();
	}
	
	/**
	 * Convert a java cass name to an activity class.
	 * @param className
	 * @return
	 * @throws ClassNotFoundException
	 */
	public static Class<? extends Activity> activityForName(String className) throws ClassNotFoundException {
		Class<?> clazz =  Class.forName(className);
		// asSubclass throws ClassCastException if the loaded class is not an Activity, so callers
		// get either a usable activity class or an exception.
		Class<? extends Activity> activity = clazz.asSubclass(Activity.class);
		return activity;
	}
	
	public static String formatDate(Date date) {
		// With a null context the yesterday prefix is empty, leaving only the short time.
		return formatDate(null, date);
	}
	
	public static String formatDate(Context context, Date date){
		String formatedTime = "";
    	// Three cases: today gives a short time such as 14:05, yesterday gives the yesterday
    	// string followed directly by the short time, and any other date gives a short date plus
    	// time.
    	boolean isToday = DateUtils.isToday(date.getTime());
    	if(isToday) {
    		/* if date is today - then show time only */
    		formatedTime = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(date);
    	} else {
    		Calendar cDate = Calendar.getInstance();
    		cDate.setTime(date);
    		Calendar cYesterday = Calendar.getInstance();
    		// Yesterday is computed relative to now; comparing both YEAR and DAY_OF_YEAR handles
    		// year boundaries, so on January 1 a date of December 31 of the previous year matches.
    		cYesterday.add(Calendar.DAY_OF_YEAR, -1);
    		
    		if (cDate.get(Calendar.YEAR) == cYesterday.get(Calendar.YEAR)
    				&& cDate.get(Calendar.DAY_OF_YEAR) == cYesterday.get(Calendar.DAY_OF_YEAR)) {
    			/* if message arrived yesterday - say so */
    			formatedTime = (context != null ? context.getString(R.string.yesterday) : "") + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(date);
    		} else {
        		/* if date is not today - then show date and time */
    			formatedTime = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(date);
    		}
    	}
    	return formatedTime;
	}
	
	public static long parseTime(String time) throws ParseException {
		int len = time.length();
		// Removes a colon only if it is the third character from the end, so "12:30" (length 5)
		// becomes "1230" before parsing; input shorter than three characters throws
		// StringIndexOutOfBoundsException.
		if (time.substring(len-3,len-2).equals(":")) {
			time = time.substring(0, len-3) + time.substring(len-2, len);
		}
		// A new SimpleDateFormat is created for each call, and the default time zone applies; text
		// that does not match FORMAT_TIME raises ParseException.
		return new SimpleDateFormat(ApplicationConstants.FORMAT_TIME).parse(time).getTime();
	}
	
	public static String formatTime(long time) {
		String formattedTime = new SimpleDateFormat(ApplicationConstants.FORMAT_TIME).format(new Date(time));
		int len = formattedTime.length();
		// Inverse of parseTime: inserts a colon before the last two characters, so "1230" becomes
		// "12:30".
		formattedTime = formattedTime.substring(0, len-2) + ":" + formattedTime.substring(len-2, len);
		return formattedTime;
	}
	
	public static String getVersionName(Context contextForPackageName, Class<?> cls) {
		String version = null;
        try {
            // The ComponentName takes its package from the context, so cls does not change which
            // package is queried; an unknown package yields null.
            ComponentName comp = new ComponentName(contextForPackageName, cls);
            PackageInfo pinfo = contextForPackageName.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            version = pinfo.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return null;
        }
        return version;
	}
	
	public static void debugCursorColumns(String debugLabel, Cursor cursor) {
		// Logs one info line per column name under debugLabel; no rows are read and the cursor
		// position is left as it was.
		String[] columnNames = cursor.getColumnNames();
		for (String aColumn : columnNames) {
			Log.i(debugLabel, aColumn);
		}
	}

	
	/**
	 * Copy a SparseIntArray.
	 */
	public static SparseIntArray clone(SparseIntArray o) {
		SparseIntArray clone = null;
		try {
			// A null source throws on o.size(), and the exception is swallowed, so the method
			// returns null instead of failing.
			clone = new SparseIntArray(o.size());
			for (int i = 0; i < o.size(); i++) {
				// keyAt and valueAt walk the entries in ascending key order, so each put appends
				// and the copy holds the same mapping.
				clone.put(o.keyAt(i), o.valueAt(i));
			}
		} catch (Exception e) {
			/* ignore */
		}
		return clone;
	}

	public static void printCursor(Cursor cursor){
		if(cursor==null){
			Log.d("CURSOR", "CURSOR IS NULL");
			return;
		}
		String cols[] = cursor.getColumnNames();
		StringBuilder header = new StringBuilder();
		for(String col : cols){
			header.append("|").append(col);
		}
		Log.d("CURSOR", header.toString());
		Log.d("CURSOR", "-------------------------------------------- ...");
		// Moves the cursor and leaves it past the last row, so callers that read afterwards must
		// move it again; each cell is read as a string, so null cells log as "null".
		if(cursor.moveToFirst()){
			do{
				StringBuilder row = new StringBuilder();
				for(String col : cols){
					String value = cursor.getString(cursor.getColumnIndex(col));
					row.append("|").append(value);
				}
				Log.d("CURSOR", row.toString());
			}while(cursor.moveToNext());
		}
	}

	public static boolean isDefaultSmsApp(Context context) {
		Context appCtx = context.getApplicationContext();
		boolean isDefaultApp = true;
		// Before API 19 the method reports true; from API 19 on it is true only when the default
		// SMS package equals this app's package.
		if(Build.VERSION.SDK_INT >= 19){
			String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(appCtx);
			isDefaultApp = defaultSmsPackage != null;	//shouldn't happen - but if
			if(isDefaultApp){
				String thisPackage = appCtx.getPackageName();
				isDefaultApp = defaultSmsPackage.equals(thisPackage);	//true if this is the default app
			}
		}
		return isDefaultApp;
	}
	
	public static boolean isSmsSupported(Context context) {
		// Unlike isDefaultSmsApp, this returns false below API 19, and on newer devices it returns
		// false when no default SMS package exists.
		return Build.VERSION.SDK_INT >= 19 && Telephony.Sms.getDefaultSmsPackage(context.getApplicationContext()) != null;
	}

	public static void showSmsNotSupportedDialog(LibActivity activity, int messageId) {
		FragmentManager fm = activity.getSupportFragmentManager();
		Fragment alreadyShownInstance = fm.findFragmentByTag(TAG_SMS_DEFAULT_APP_NOT_SUPPORTED);
		if (alreadyShownInstance == null) {
			SimpleTextDialogFragment newInstance = SimpleTextDialogFragment.newInstance(messageId);
			// Non-cancelable, so back presses and touches outside do not dismiss it.
			newInstance.setCancelable(false);
			newInstance.show(fm, TAG_SMS_DEFAULT_APP_NOT_SUPPORTED);
		}
	}

	public static void showNotDefaultSMSAppDialog(LibActivity activity){
		showNotDefaultSMSAppDialog(activity, 0);
	}
	
	public static void showNotDefaultSMSAppDialog(LibActivity activity, int mesageId){
		FragmentManager fm = activity.getSupportFragmentManager();
		Fragment alreadyShownInstance = fm.findFragmentByTag(DefaultSmsAppDialog.TAG_DEFAULT_SMS_DIALOG);
		// Same check-then-show as showSmsNotSupportedDialog, but keyed by DefaultSmsAppDialog's
		// own tag, so the two dialog types are tracked independently.
		if(alreadyShownInstance == null){
			DefaultSmsAppDialog newInstance = DefaultSmsAppDialog.newInstance(mesageId);
			newInstance.setCancelable(false);
			newInstance.show(fm, DefaultSmsAppDialog.TAG_DEFAULT_SMS_DIALOG);
		}
	}
	
	/**
	 * DEBUG method
	 * @param context
	 * @return true;
	 */
	public static boolean copyDatabaseToSd(Context context){
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(new File(context.getDatabasePath("gmxsms.db").getPath()));
			// Copies into this app's external files directory; createNewFile does nothing if the
			// file exists, and FileOutputStream truncates it, so an earlier copy is overwritten.
			File backupDB = new File(context.getExternalFilesDir(null), "gmxsms.db");
			backupDB.createNewFile();
			out = new FileOutputStream(backupDB);
			
			byte[] buffer = new byte[1024];
			int len;
			// Copies in 1 KB chunks until read returns -1 at the end of the file.
			while((len=in.read(buffer))!=-1){
				out.write(buffer, 0, len);
			}
			
			in.close();
			out.flush();
			out.close();
		} catch (IOException e) {
			Toast.makeText(context, "Could not copy database file."
					,Toast.LENGTH_LONG).show();
			// Returns true on both the failure and the success path; the outcome is reported only
			// through a toast.
			return true;
		} finally {
			// Closing again after the explicit closes has no effect on streams already closed, and
			// it covers the paths where an exception skipped them.
			try { if (in != null) in.close(); } catch (IOException e) { /* ignore */ }
			try { if (out != null) out.close(); } catch (IOException e) { /* ignore */ }
		}
		Toast.makeText(context, "Database file copied to external storage."
				,Toast.LENGTH_LONG).show();
		return true;
	}

	/**
	 * Creates an SharedPrerences.Editor that works as intended on pre Android 2.3 (SDK < 9) versions.
	 * <br> <br>
	 * String Sets are not possible. Calling {@link Editor#putStringSet(String, java.util.Set)} 
	 * will cause an {@link UnsupportedOperationException}.
	 * <br> <br>
	 * On Android version before 2.3 / SDK 9 {@link Editor#apply()} is not available.
	 * This method provides an implementation of said method that just simply {@link Editor#commit()}s.
	 * @param editor
	 * @return
	 */
	public static Editor compatEditor(final Editor editor) {
		// From API 9 on, the real editor is returned unchanged; below it, a delegating wrapper
		// supplies apply().
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			return new SharedPreferences.Editor() {
				final Editor delegate = editor;
				@Override
				public Editor remove(String key) {
					// Each mutator returns the wrapper, not the delegate, so chained calls keep
					// going through the wrapper.
					delegate.remove(key);
					return this;
				}
				@Override
				public Editor putStringSet(String key, Set<String> values) {
					//Method added in 2.3 - calling this method on a <2.3 instance is NOT possible
					throw new UnsupportedOperationException();
				}
				@Override
				public Editor putString(String key, String value) {
					delegate.putString(key, value);
					return this;
				}
				@Override
				public Editor putLong(String key, long value) {
					delegate.putLong(key, value);
					return this;
				}
				@Override
				public Editor putInt(String key, int value) {
					delegate.putInt(key, value);
					return this;
				}
				@Override
				public Editor putFloat(String key, float value) {
					delegate.putFloat(key, value);
					return this;
				}
				@Override
				public Editor putBoolean(String key, boolean value) {
					delegate.putBoolean(key, value);
					return this;
				}
				@Override
				public boolean commit() {
					return delegate.commit();
				}
				@Override
				public Editor clear() {
					delegate.clear();
					return this;
				}
				@Override
				public void apply() {
					// Falls back to a synchronous commit, which writes on the calling thread and
					// drops the success flag that commit returns.
					delegate.commit();
				}
			};
		} else {
			//API 9+
			return editor;
		}
	}
}
