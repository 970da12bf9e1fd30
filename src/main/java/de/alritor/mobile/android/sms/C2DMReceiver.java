/*
 * Subclasses the library receiver with an empty body, so it inherits every behavior.
 */
package de.alritor.mobile.android.sms;

import de.sydevia.mobile.android.smslib.app.C2DMLibReceiver;

public class C2DMReceiver extends C2DMLibReceiver {
}
