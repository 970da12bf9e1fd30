/*
 * Deprecated callback that adds delivery of thread lists and a completion signal.
 */
package de.sydevia.mobile.android.smslib.app;

import de.sydevia.mobile.android.smslib.model.ThreadObject;

import java.util.List;

@Deprecated
interface IConversationThreadsCallback extends IConversationDetailsCallback {
    void updateThreads(List<ThreadObject> threads);

    void notifyDone();
}
