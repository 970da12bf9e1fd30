/*
 * Stand-in for the push client's base service under the name the app's new push classes use
 * (app.sms.ui.GcmActions): the same callbacks as com.google.android.gcm.GCMBaseIntentService.
 */
package lib.gcm;

import com.google.android.gcm.GCMBaseIntentService;

public abstract class GcmBase extends GCMBaseIntentService {
}
