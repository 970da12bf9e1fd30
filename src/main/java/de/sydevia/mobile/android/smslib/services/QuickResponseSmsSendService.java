/*
 * Service with no behaviour; onBind returns null, so clients cannot bind to it.
 */
package de.sydevia.mobile.android.smslib.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QuickResponseSmsSendService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
