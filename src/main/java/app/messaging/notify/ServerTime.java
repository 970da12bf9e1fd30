/*
 * Tracks the offset in whole seconds between the device clock and a server's clock, taken from an
 * HTTP Date header, and converts local time into estimated server time. The offset is kept in a
 * static cache and in the private "preferences" store, together with the time it was saved.
 * getTimeDifference loads it lazily, updateTimeDifference refreshes or clears both copies, and
 * isUpdateNeeded reports when the saved value is missing or was saved more than a minute from now.
 */
package app.messaging.notify;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Date;

import org.apache.http.Header;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public final class ServerTime {
	
	/**
	 * Null means unknown; getters then read the stored value or fall back to 0.
	 */
	private static Long cachedDifference;
	
	/**
	 * Returns the server time based on the difference value.
	 */
	public static long getServerTime() {
		// The offset is local minus server seconds, so a device 10 s ahead gives 10 and the result
		// is now minus 10000 ms. With no context this uses only the cache, never the stored value.
		return System.currentTimeMillis() - (ServerTime.getDifferenceSeconds() * 1000L);
	}
	
	public static long getServerTimeFromPrefs(final Context context) {
		return System.currentTimeMillis() - (ServerTime.getTimeDifference(context) * 1000L);
	}
	
	public static long computeTimeDifference(final Context context, final Header[] headers) {
		AppLogger.logVerbose("TimeUtil", "search headers for date");
		
		String message = "couldn't find Date header";
		String foundDateString;
		final long currentTime = System.currentTimeMillis();
		Date now = new Date(currentTime);
		
		// Only the first header named exactly "Date" is used; a parse failure stops the search
		// instead of trying later headers.
		for (Header header : headers) {
			if ("Date".equals(header.getName())) {
				foundDateString = header.getValue();

				try {
					final Date referenceDate = DateUtils.parseDate(foundDateString);

					//we need to ignore the milliseconds
					final long requestTime = now.getTime() / 1000L;
					// Both times are cut to whole seconds before subtracting.
					final long responseTime = referenceDate.getTime() / 1000L;

					//difference between the local request date and the server's date
					return requestTime - responseTime;
				} catch (DateParseException dpe) {
					message = "parsing of Date header failed >> " + foundDateString;
					break;
				}
			}
		}

		AppLogger.logVerbose("TimeUtil", message);
		// Long.MIN_VALUE signals that no usable Date header was found; updateTimeDifference checks
		// for it.
		return Long.MIN_VALUE;
	}
	
	public static void setTimeDifference(final Context context, final long difference) {
		ServerTime.cachedDifference = difference;
		ServerTime.persistTimeDifference(context, difference);
	}
	
	public static long getDifferenceSeconds() {
		return ServerTime.getTimeDifference(null);
	}
	
	/**
	 * Persists the value.
	 */
	public static void persistTimeDifference(final Context context, final long value) {		
		final Editor editor = context.getSharedPreferences("preferences", Activity.MODE_PRIVATE).edit();
		editor.putLong("timeDifference", value);
		editor.putLong("lastTimeDifferenceUpdate", System.currentTimeMillis());
		editor.commit(); //wait for commit
	}
	
	public static void updateTimeDifference(final Context context, final Header[] headers) {
		AppLogger.logVerbose("TimeUtil", "try to set new delta");
		final long difference = ServerTime.computeTimeDifference(context, headers);
		
		if (Long.MIN_VALUE == difference) {
			// reset the value because it is not reliable
			final Editor editor = context.getSharedPreferences("preferences", Activity.MODE_PRIVATE).edit();
			// Only the offset is removed and the update time stays, but because the cache is set
			// to null, isUpdateNeeded returns true anyway.
			editor.remove("timeDifference");
			editor.commit();
			
			cachedDifference = null;
		} else {
			ServerTime.setTimeDifference(context, difference);
		}
	}
	
	/**
	 * Returns a value which signals that a new (correct) time reference should be fetched from the server.
	 */
	public static boolean isUpdateNeeded(final Context context) {
		final SharedPreferences sharedPrefs = context.getSharedPreferences("preferences", Activity.MODE_PRIVATE);
		
		if (cachedDifference != null && sharedPrefs.contains("timeDifference")) {
			final long lastUpdate = sharedPrefs.getLong("lastTimeDifferenceUpdate", 0L);
			final long timeNow = System.currentTimeMillis();

			// The saved time has to lie within 60 s of now in either direction, so a clock moved
			// backwards also forces an update.
			if (lastUpdate >= timeNow - 60000L && lastUpdate <= timeNow + 60000L) {
				// 60 sec is okay
				AppLogger.logVerbose("TimeUtil", "no update needed");
				return false;
			} else {
				// outside the 60 sec window -> start a new update
				AppLogger.logVerbose("TimeUtil", "need update");
				return true;
			}
		} else {
			AppLogger.logVerbose("TimeUtil", "need update");
			return true;
		}
	}
	
	public static long getTimeDifference(final Context context) {
		// Reads the store only when a context is given and nothing is cached; an empty store
		// yields 0, which is then cached.
		if (context != null && cachedDifference == null) {
			cachedDifference = ServerTime.readTimeDifference(context);
		}
		if (cachedDifference != null) {
			return cachedDifference;
		} else {
			return 0;
		}
	}
	
	public static long readTimeDifference(final Context context) {
		final SharedPreferences sharedPrefs = context.getSharedPreferences("preferences", Activity.MODE_PRIVATE);
		return sharedPrefs.getLong("timeDifference", 0L);
	}
}
