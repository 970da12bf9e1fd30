/*
 * Deprecated callback that signals changed conversation detail data.
 */
package de.sydevia.mobile.android.smslib.app;

@Deprecated
interface IConversationDetailsCallback {
    void notifyDataChanged();
}
