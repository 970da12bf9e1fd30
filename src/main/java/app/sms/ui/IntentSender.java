/*
 * Callback that is given a context and an intent to act on.
 */
package app.sms.ui;

import android.content.Context;
import android.content.Intent;

public interface IntentSender {

public void onAction(Context context, Intent intent);

}
