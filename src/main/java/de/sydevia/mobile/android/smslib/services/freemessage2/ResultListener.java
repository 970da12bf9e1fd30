/*
 * Gives ProgressResultCallback with String progress and a Boolean result a single name.
 */
package de.sydevia.mobile.android.smslib.services.freemessage2;

import app.ui.dialog.ProgressResultCallback;

public interface ResultListener extends ProgressResultCallback<String, Boolean> {
}
