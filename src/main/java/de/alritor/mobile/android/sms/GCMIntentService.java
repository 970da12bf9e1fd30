/*
 * Declares the app's GCM intent service; all of its behavior comes from GCMLibIntentService.
 */
package de.alritor.mobile.android.sms;

import de.sydevia.mobile.android.smslib.app.GCMLibIntentService;

public class GCMIntentService extends GCMLibIntentService {

}
