/*
 * Names ProgressResultCallback with String progress and a Boolean result as one type.
 */
package de.sydevia.mobile.android.smslib.services.freemessage2;

import app.ui.dialog.ProgressResultCallback;

public interface ResultCallback extends ProgressResultCallback<String, Boolean> {
}
