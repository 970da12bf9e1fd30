package app.messaging.notify;

import android.content.Context;

import de.sydevia.mobile.android.smslib.util.ManageWakeLock;

/**
 * The process-wide wake locks of ManageWakeLock under the names the services and the popup use.
 */
public class WakeLockHelper extends ManageWakeLock
{
	/**
	 * Wakes the device and keeps the screen on for up to 30 seconds.
	 */
	public static void acquire(Context context)
	{
		acquireFull(context);
	}

	/**
	 * Keeps the CPU running for up to 60 seconds while a fetch is waited for.
	 */
	public static void acquireForFetch(Context context)
	{
		acquirePartial(context);
	}

	/**
	 * Pushes out the timeout of the locks already held; takes none.
	 */
	public static void hold(Context context)
	{
		pokeFullWakeLock(context);
		pokePartialWakeLock(context);
	}

	public static void release()
	{
		releaseAll();
	}
}
