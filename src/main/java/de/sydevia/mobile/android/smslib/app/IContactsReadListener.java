/*
 * Listener notified once contacts have finished being read.
 */
package de.sydevia.mobile.android.smslib.app;

public interface IContactsReadListener {
	void contactsRead();
}
