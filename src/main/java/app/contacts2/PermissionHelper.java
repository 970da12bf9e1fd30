package app.contacts2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * A helper class providing some functionality for permission-related
 * tasks.
 */
public class PermissionHelper {
	/**
	 * Test whether the passed context has the passed permission granted.
	 * 
	 * @param context
	 *            the {@link Context} to test in.
	 * @param permission
	 *            the permission to test for.
	 * @return {@code true} if the specified permission is granted to the
	 *         context, otherwise the return value is {@code false}.
	 */
	public static boolean hasPermission(Context context, String permission) {
		// Any result other than PERMISSION_GRANTED counts as not granted, including a denial.
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
