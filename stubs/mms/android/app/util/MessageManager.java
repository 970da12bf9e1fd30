/*
 * Stand-in for the MMS library's MessageManager (mms.android.app.util.MessageManager), written for
 * this project from its callers; not the library's code.
 */
package mms.android.app.util;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the download state of the messages that were sent for download, until the process ends.
 * A message's own download state (its "st" column) counts only while no state is kept here.
 */
public final class MessageManager {

	/**
	 * A download that ended without the message. The lists offer the download again for it.
	 */
	public static final int STATE_FAILED = 135;

	private static final MessageManager instance = new MessageManager();

	private final Map<Uri, Integer> states = new HashMap<Uri, Integer>();

	private MessageManager() {
	}

	public static MessageManager getInstance() {
		return instance;
	}

	public synchronized void enqueue(Uri message, int state) {
		states.put(message, state);
	}

	/**
	 * The kept state of the message, or null.
	 */
	public synchronized Integer getState(Uri message) {
		return states.get(message);
	}
}
