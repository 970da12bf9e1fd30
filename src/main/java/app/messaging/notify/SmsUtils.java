/*
 * Static helpers for the SMS app: preference editor compatibility, date formatting and parsing
 * with a colon in the time-zone offset, and enabling or disabling manifest receivers. It also
 * covers one-time dialogs, copying the database to external storage, and checks for permissions
 * and the default SMS app. The helpers share no state and can be called in any order.
 * formatTimeOffset and parseFormattedTime are inverses around the same AppConstants.dateFormat
 * pattern.
 */
package app.messaging.notify;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.text.format.DateUtils;
import android.widget.Toast;

import app.resources2.StringResources;
import app.sms.ui.AppConstants;
import app.sms.ui.BaseActivity;
import app.ui.dialog.DefaultSmsAppDialog;
import app.ui.dialog.MessageDialog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class SmsUtils
{
	public static SharedPreferences.Editor asCompatEditor(SharedPreferences.Editor editor)
	{
		// Before Gingerbread the editor is wrapped in DelegatingEditor; newer versions get the
		// original editor back.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
		{
			return new DelegatingEditor(editor);
		}
		else
		{
			return editor;
		}
	}

	@SuppressWarnings("unchecked")
	public static Class<? extends Activity> loadActivityClass(String name) throws ClassNotFoundException
	{
		// asSubclass throws ClassCastException if the loaded class is not an Activity, in addition
		// to ClassNotFoundException when it is missing.
		Class<?> cl = Class.forName(name);
		return cl.asSubclass(Activity.class);
	}

	public static String formatTimeOffset(long timeInMillis)
	{
		String dateString = new SimpleDateFormat(AppConstants.dateFormat).format(new Date(timeInMillis));
		// A colon is inserted before the last two characters, e.g. text ending "+0200" becomes
		// "+02:00"; the formatted text needs at least two characters.
		int len = dateString.length();
		String firstPart = dateString.substring(0, len - 2);
		String secondPart = dateString.substring(len - 2, len);
		return firstPart + ":" + secondPart;
	}

	public static String formatRelativeDate(Context context, Date date)
	{
		// Today shows only the short time, yesterday the "yesterday" string plus the time, and
		// anything older a short date and time.
		if (DateUtils.isToday(date.getTime()))
		{
			return SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(date);
		}
		Calendar mCal = Calendar.getInstance();
		mCal.setTime(date);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (mCal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
				&& mCal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR))
		{
			// With a null context, as from the one-argument overload, the prefix is empty and only
			// the time is shown.
			return (context != null ? context.getString(StringResources.yesterday) : "") + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(date);
		}
		return SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(date);
	}

	public static String formatRelativeDate(Date date)
	{
		return formatRelativeDate(null, date);
	}

	public static void minimizeActivity(Activity context)
	{
		// Before Jelly Bean the task is sent to the background and this activity finished; later
		// versions use finishAffinity, which also finishes the activities below it in the task
		// that share its affinity.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			context.moveTaskToBack(true);
			context.finish();
		}
		else
		{
			android.support.v4.app.ActivityCompat.finishAffinity(context);
		}
	}

	public static void setComponentState(Context context, ComponentName componentName, int state)
	{
		PackageManager pm = context.getPackageManager();
		// DONT_KILL_APP keeps the running process alive while the component state changes.
		pm.setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);
	}

	public static void disableReceiver(Context context, Class<? extends BroadcastReceiver> receiver)
	{
		setReceiverState(context, receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	}

	public static void setReceiverState(Context context, Class<? extends BroadcastReceiver> receiver, int state)
	{
		final ComponentName smsComponent =
			new ComponentName(context.getPackageName(), receiver.getName());
		setComponentState(context, smsComponent, state);
	}

    private static Pattern stringResourcePattern = Pattern.compile("@string/(\\w+)");

	public static void showSmsDialogOnce(BaseActivity activity, int messageId)
	{
		android.support.v4.app.FragmentManager fragmentManager = activity.getSupportFragmentManager();
		// The tag lookup keeps a second dialog from stacking when this is called again while one
		// is shown, e.g. after a configuration change.
		if (fragmentManager.findFragmentByTag(DefaultSmsAppDialog.TAG) == null)
		{
			android.support.v4.app.DialogFragment dialog = DefaultSmsAppDialog.newInstance(messageId);
			dialog.setCancelable(false);
			dialog.show(fragmentManager, DefaultSmsAppDialog.TAG);
		}
	}

	public static boolean copyDatabaseToExternal(Context context)
	{
		String statusMessage = "Could not copy database file.";
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try
		{
			fis = new FileInputStream(new File(context.getDatabasePath("gmxsms.db").getPath()));

			File f2 = new File(context.getExternalFilesDir(null), "gmxsms.db");
			// createNewFile only creates an absent file; FileOutputStream then truncates any
			// existing copy.
			f2.createNewFile();
			fos = new FileOutputStream(f2);

			int length;
			byte[] buffer = new byte[1024];
			// The file is copied in 1024-byte chunks until read returns -1 at end of file.
			while ((length = fis.read(buffer)) != -1)
			{
				fos.write(buffer, 0, length);
			}
			fis.close();
			fos.flush();
			fos.close();
			statusMessage = "Database file copied to external storage.";
		} catch (IOException e)
		{
		} finally
		{
			// The finally block closes streams left open when an IOException interrupts the copy;
			// a second close on an already closed file stream has no effect.
			closeQuietly(fis);
			closeQuietly(fos);
		}
		// The result is true in every case; success or failure appears only in the toast text.
		Toast.makeText(context, statusMessage, Toast.LENGTH_LONG).show();
		return true;
	}

	private static void closeQuietly(Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			} catch (IOException e)
			{
			}
		}
	}

	public static boolean hasSystemFeature2(Context context, String featureName)
	{
		PackageManager packageManager = context.getPackageManager();
		return packageManager.hasSystemFeature(featureName);
	}

	public static long parseFormattedTime(String dateString) throws ParseException
	{
		int len = dateString.length();
		// The reverse of formatTimeOffset: if the third-to-last character is ':', it is removed,
		// so "+02:00" becomes "+0200" before parsing; the input needs at least three characters.
		String lastPart = dateString.substring(len - 3, len - 2);
		String d = (lastPart.equals(":")) ? dateString.substring(0, len - 3) + dateString.substring(len - 2, len) : dateString;
		return new SimpleDateFormat(AppConstants.dateFormat).parse(d).getTime();
	}

	public static void enableReceiver(Context context, Class<? extends BroadcastReceiver> receiver)
	{
		setReceiverState(context, receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}
	
	public static void showSmsNotSupportedDialog(BaseActivity activity, int titleResourceId)
	{
		android.support.v4.app.FragmentManager fragmentManager = activity.getSupportFragmentManager();
		if (fragmentManager.findFragmentByTag("smsDefaultAppNotSupported") == null)
		{
			android.support.v4.app.DialogFragment dialog = MessageDialog.newInstanceWithContentId(titleResourceId);
			dialog.setCancelable(false);
			dialog.show(fragmentManager, "smsDefaultAppNotSupported");
		}
	}

	public static boolean isDefaultSmsApp(Context context)
	{
		Context appContext = context.getApplicationContext();
		// From API 19 the user picks one default SMS app and this checks whether it is this
		// package; a null default counts as not default.
		if (Build.VERSION.SDK_INT >= 19) {
			String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(appContext);
			if (defaultSmsPackage != null) {
				return defaultSmsPackage.equals(appContext.getPackageName());
			} else {
				return false;
			}
		}
		// Earlier versions have no default SMS app concept, so every app is treated as the
		// default.
		return true;
	}

	public static boolean hasPermission(Context context, String permission)
	{
		return android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasDefaultSmsPackage(Context context)
	{
		// True only from API 19 on, and only when some package is registered as the default SMS
		// app.
		return Build.VERSION.SDK_INT >= 19 && Telephony.Sms.getDefaultSmsPackage(context.getApplicationContext()) != null;
	}
}
