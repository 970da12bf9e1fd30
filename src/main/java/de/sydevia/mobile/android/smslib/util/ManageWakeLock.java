/*
 * Keeps at most one screen-dimming wake lock and one partial wake lock per process in static
 * fields, creating each on its first acquire and re-acquiring the existing one with a fresh
 * timeout on later calls. All public methods are static synchronized on the class, so creating,
 * poking and releasing a lock never interleave. Releasing clears the field, so the next acquire
 * builds a new lock.
 */
package de.sydevia.mobile.android.smslib.util;

import android.content.Context;
import android.os.PowerManager;

public class ManageWakeLock {

	private static String LOG_TAG = "ManageWakelock";
	private static volatile PowerManager.WakeLock mWakeLock = null;
	private static volatile PowerManager.WakeLock mPartialWakeLock = null;

	/**
	 * Timeouts in milliseconds passed to acquire: 30 s for the screen lock and 60 s for the
	 * partial lock, so a lock that is never released lapses on its own.
	 */
	public static final int TIMEOUT_FULL = 30000;
	public static final int TIMEOUT_PARTIAL = 60000;

	/**
	 * Make sure the device is on. Creates a screen wake lock that wakes the device, or pushes out the timeout of the
	 * existing one.
	 */
	public synchronized static void acquireFull(Context context) {
		if (mWakeLock != null) {
			pokeFullWakeLock(context);
		} else {
			PowerManager mPm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time instead of only keeping an
			// already lit screen on.
			mWakeLock = mPm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
					LOG_TAG + ".full");
			// Not reference-counted, so repeated acquire calls still hold the lock once and a
			// single release frees it, while each timed acquire restarts the countdown.
			mWakeLock.setReferenceCounted(false);
			mWakeLock.acquire(TIMEOUT_FULL);
		}
	}
	
	/**
	 * Does nothing when no lock exists yet, so a poke never creates one; the context argument is
	 * not used.
	 */
	public synchronized static void pokeFullWakeLock(Context context) {
		if (mWakeLock != null) {
			mWakeLock.acquire(TIMEOUT_FULL);
		}
	}

	public synchronized static void acquirePartial(Context context) {
		if (mPartialWakeLock != null) {
			pokePartialWakeLock(context);
		} else {
			PowerManager mPm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mPartialWakeLock = mPm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG + ".partial");
			mPartialWakeLock.setReferenceCounted(false);
			mPartialWakeLock.acquire(TIMEOUT_PARTIAL);
		}
	}
	
	public synchronized static void pokePartialWakeLock(Context context) {
		if (mPartialWakeLock != null) {
			mPartialWakeLock.acquire(TIMEOUT_PARTIAL);
		}
	}

	public synchronized static void releaseFull() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	public synchronized static void releasePartial() {
		// Only a held lock is released and cleared; after its 60 s timeout has lapsed the object
		// stays in the field and the next acquirePartial re-acquires it through
		// pokePartialWakeLock.
		if (mPartialWakeLock != null && mPartialWakeLock.isHeld()) {
			mPartialWakeLock.release();
			mPartialWakeLock = null;
		}
	}

	public synchronized static void releaseAll() {
		releaseFull();
		releasePartial();
	}
}
