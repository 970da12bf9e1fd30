package de.alritor.mobile.android.sms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

import app.sms.ui.AppConstants;

import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageService;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationService;

/**
 * The app as a phone runs it (use with {@code @Config(application = HostApp.class)}): the system
 * keeps one instance of each service and answers the app's bindings of its services with the
 * running instance's binder, which Robolectric does not do by itself.
 */
public class HostApp extends SmsApp {

	private final Map<Class<?>, Service> running = new HashMap<>();

	@Override
	public void onCreate() {
		// Each start is a new process on a phone; Robolectric keeps static state from the test before.
		AppConstants.properties.clear();
		new File(Environment.getExternalStorageDirectory(), AppConstants.getInstance().getPropertiesFileName()).delete();
		for (Class<? extends Service> bound : new Class[] { FreeMessageService.class, RegistrationService.class }) {
			final Intent bind = new Intent(this, bound);
			shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(this, bound),
					service(bound, bind).onBind(bind));
		}
		super.onCreate();
	}

	/** The running instance of the service, created on first use as the system does. */
	public Service service(Class<? extends Service> type, Intent intent) {
		return running.computeIfAbsent(type, t -> Robolectric.buildService(type, intent).create().get());
	}
}
