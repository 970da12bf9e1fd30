/*
 * Callback that receives a single conversation thread once it is loaded asynchronously.
 */
package de.sydevia.mobile.android.smslib.app;

import de.sydevia.mobile.android.smslib.model.ThreadObject;

public interface IAsyncConversationCallback {
	void notify(ThreadObject threadObject);
}
