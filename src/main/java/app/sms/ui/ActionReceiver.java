/*
 * Callback contract for code that handles an action Intent together with its Context.
 */
package app.sms.ui;

import android.content.Context;
import android.content.Intent;

public interface ActionReceiver {
    void onAction(Context context, Intent intent);
}
