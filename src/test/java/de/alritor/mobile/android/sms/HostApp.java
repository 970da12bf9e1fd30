package de.alritor.mobile.android.sms;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.robolectric.Robolectric;

import app.sms.ui.AppConstants;

import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageService;

/**
 * The app as a phone runs it (use with {@code @Config(application = HostApp.class)}): the system
 * answers the application's binding of the free message service with the running service's binder,
 * which Robolectric does not do by itself.
 */
public class HostApp extends SmsApp {

	@Override
	public void onCreate() {
		// Each start is a new process on a phone; Robolectric keeps static state from the test before.
		AppConstants.properties.clear();
		new File(Environment.getExternalStorageDirectory(), AppConstants.getInstance().getPropertiesFileName()).delete();
		final Intent bind = new Intent(this, FreeMessageService.class);
		shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, FreeMessageService.class),
				Robolectric.buildService(FreeMessageService.class, bind).create().get().onBind(bind));
		super.onCreate();
	}
}
